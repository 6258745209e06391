/*
 * Turns each deals click signal into the single DealsClicked event object.
 */
package com.prilelin.client.main

object DealsButtonClickMapper : (Unit) -> MainView.UiEvent.DealsClicked {
    override fun invoke(click: Unit): MainView.UiEvent.DealsClicked = MainView.UiEvent.DealsClicked
}
