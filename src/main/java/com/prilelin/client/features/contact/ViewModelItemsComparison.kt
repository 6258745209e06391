/*
 * Judges two view models the same when their items lists match under equalTo. Nothing else on them
 * is compared.
 */
package com.prilelin.client.features.contact

import kotlinx.collections.equalTo

internal object ViewModelItemsComparison : (ContactView.ViewModel, ContactView.ViewModel) -> Boolean {
    override fun invoke(state: ContactView.ViewModel, newState: ContactView.ViewModel) =
        state.items.equalTo(newState.items)
}
