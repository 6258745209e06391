/*
 * Turns each more click signal into the single MoreClicked event object.
 */
package com.prilelin.client.main

object MoreButtonClickMapper: (Unit) -> MainView.UiEvent.MoreClicked {
    override fun invoke(click: Unit): MainView.UiEvent.MoreClicked = MainView.UiEvent.MoreClicked
}
