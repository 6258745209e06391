/*
 * Builds a SearchContactsClicked event from the entered query alone. The query must be non-null,
 * otherwise the !! throws a NullPointerException.
 */
package com.prilelin.client.features.contacts

import com.prilelin.client.features.contacts.ContactsView.UiEvent
import com.prilelin.client.features.contacts.ContactsView.ViewModel

internal object ContactsEditSearchClicked: (Pair<String?, ViewModel>) -> UiEvent.SearchContactsClicked {
    override fun invoke(it: Pair<String?, ViewModel>) = UiEvent.SearchContactsClicked(it.first!!)
}
