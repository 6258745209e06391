/*
 * Compares two view models only by their fieldItems lists using equalTo, so differences in any
 * other state count as equal.
 */
package com.prilelin.client.features.addeditnewdeal

import kotlinx.collections.equalTo

internal object FieldItemsEquality : (AddEditNewDealView.ViewModel, AddEditNewDealView.ViewModel) -> Boolean {
    override fun invoke(state: AddEditNewDealView.ViewModel, newState: AddEditNewDealView.ViewModel): Boolean {
        return state.fieldItems.equalTo(newState.fieldItems)
    }
}
