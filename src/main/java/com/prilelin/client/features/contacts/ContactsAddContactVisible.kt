/*
 * Returns true exactly when the view model reports the search field as hidden.
 */
package com.prilelin.client.features.contacts

import com.prilelin.client.features.contacts.ContactsView.ViewModel

internal object ContactsAddContactVisible: (ViewModel) -> Boolean {
    override fun invoke(it: ViewModel) = !it.isSearchVisible
}
