/*
 * Sends each view model's fieldItems list to the adapter through accept; no other part of the view
 * model is used.
 */
package com.prilelin.client.features.addeditnewdeal

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

internal class HeterogeneousAdapterBinder(private val adapter: HeterogeneousAdapter)
    : (AddEditNewDealView.ViewModel) -> Unit {
    override fun invoke(vm: AddEditNewDealView.ViewModel) {
        adapter.accept(vm.fieldItems)
    }
}
