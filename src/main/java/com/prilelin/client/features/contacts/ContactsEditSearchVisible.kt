/*
 * Returns the model's isSearchVisible flag unchanged, true whenever the search field is shown.
 */
package com.prilelin.client.features.contacts

import com.prilelin.client.features.contacts.ContactsView.ViewModel

internal object ContactsEditSearchVisible: (ViewModel) -> Boolean {
    override fun invoke(it: ViewModel) = it.isSearchVisible
}
