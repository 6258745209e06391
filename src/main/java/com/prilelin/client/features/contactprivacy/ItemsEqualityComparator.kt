/*
 * Compares two view models only by their item lists, using equalTo; any other view model fields
 * are not compared.
 */
package com.prilelin.client.features.contactprivacy

import kotlinx.collections.equalTo

internal object ItemsEqualityComparator : (
    ContactPrivacyView.ViewModel,
    ContactPrivacyView.ViewModel
) -> Boolean {
    override fun invoke(state: ContactPrivacyView.ViewModel, newState: ContactPrivacyView.ViewModel): Boolean =
        state.items.equalTo(newState.items)
}
