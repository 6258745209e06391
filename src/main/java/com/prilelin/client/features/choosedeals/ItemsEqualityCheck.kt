/*
 * Treats two view models as equal when their item lists match under equalTo; no other field is
 * compared.
 */
package com.prilelin.client.features.choosedeals

import kotlinx.collections.equalTo

private object ItemsEqualityCheck : (ChooseDealsView.ViewModel, ChooseDealsView.ViewModel) -> Boolean {

    override fun invoke(state: ChooseDealsView.ViewModel, newState: ChooseDealsView.ViewModel) =
        state.items.equalTo(newState.items)
}
