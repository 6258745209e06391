/*
 * Maps a Unit click signal to the FilterClicked UI event.
 */
package com.prilelin.client.features.contacts

internal object ContactsViewToolbarFilterClickEvent : (Unit) -> ContactsView.UiEvent.FilterClicked {
        override fun invoke(it: Unit) = ContactsView.UiEvent.FilterClicked
    }
