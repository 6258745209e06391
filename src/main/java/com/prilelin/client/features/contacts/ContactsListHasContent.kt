/*
 * Reports content when the model has items or is loading, so an empty list still counts as content
 * during a load.
 */
package com.prilelin.client.features.contacts

import com.prilelin.client.features.contacts.ContactsView.ViewModel

internal object ContactsListHasContent: (ViewModel) -> Boolean {
    override fun invoke(it: ViewModel) = it.items.isNotEmpty() || it.isLoading
}
