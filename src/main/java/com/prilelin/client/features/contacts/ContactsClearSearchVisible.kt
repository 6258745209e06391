/*
 * Returns true while the view model reports the search field as visible.
 */
package com.prilelin.client.features.contacts

import com.prilelin.client.features.contacts.ContactsView.ViewModel

internal object ContactsClearSearchVisible: (ViewModel) -> Boolean {
    override fun invoke(it: ViewModel) = it.isSearchVisible
}
