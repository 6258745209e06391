/*
 * Compares two view models by their item lists alone, using equalTo; no other model field takes
 * part in the comparison.
 */
package com.prilelin.client.features.contacts

import com.prilelin.client.features.contacts.ContactsView.ViewModel
import kotlinx.collections.equalTo

internal object ContactsListSameItems: (ViewModel, ViewModel) -> Boolean {
    override fun invoke(first: ViewModel, second: ViewModel) = first.items.equalTo(second.items)
}
