/*
 * Turns each contacts click signal into the single ContactsClicked event object.
 */
package com.prilelin.client.main

object ContactsButtonClickMapper: (Unit) -> MainView.UiEvent.ContactsClicked {
    override fun invoke(click: Unit): MainView.UiEvent.ContactsClicked = MainView.UiEvent.ContactsClicked
}
