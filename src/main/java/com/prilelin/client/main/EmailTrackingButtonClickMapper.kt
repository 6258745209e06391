package com.prilelin.client.main

/**
 * Ignores the click's Unit payload and always returns the same EmailTrackingClicked object.
 */
object EmailTrackingButtonClickMapper : (Unit) -> MainView.UiEvent.EmailTrackingClicked {
    override fun invoke(p1: Unit): MainView.UiEvent.EmailTrackingClicked =
        MainView.UiEvent.EmailTrackingClicked
}
