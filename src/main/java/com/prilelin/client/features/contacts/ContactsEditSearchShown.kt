/*
 * Maps the view model to its isSearchVisible flag, true while the search field shows.
 */
package com.prilelin.client.features.contacts

import com.prilelin.client.features.contacts.ContactsView.ViewModel

internal object ContactsEditSearchShown: (ViewModel) -> Boolean {
    override fun invoke(it: ViewModel) = it.isSearchVisible
}
