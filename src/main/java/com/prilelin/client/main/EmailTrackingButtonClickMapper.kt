/*
 * Turns each email tracking click signal into the single EmailTrackingClicked event object.
 */
package com.prilelin.client.main

object EmailTrackingButtonClickMapper : (Unit) -> MainView.UiEvent.EmailTrackingClicked {
    override fun invoke(click: Unit): MainView.UiEvent.EmailTrackingClicked =
        MainView.UiEvent.EmailTrackingClicked
}
