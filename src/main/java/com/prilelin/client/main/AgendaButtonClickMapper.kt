/*
 * Turns each agenda click signal into the single AgendaClicked event object.
 */
package com.prilelin.client.main

import kotlin.Unit

object AgendaButtonClickMapper: (Unit) -> MainView.UiEvent.AgendaClicked {
    override fun invoke(click: Unit): MainView.UiEvent.AgendaClicked = MainView.UiEvent.AgendaClicked
}
