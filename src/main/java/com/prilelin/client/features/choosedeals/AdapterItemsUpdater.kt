/*
 * Pushes each new view model's item list into the heterogeneous adapter, so the list shows exactly
 * state.items.
 */
package com.prilelin.client.features.choosedeals

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

private class AdapterItemsUpdater(private val adapter: HeterogeneousAdapter) :
    (ChooseDealsView.ViewModel) -> Unit {

    override fun invoke(state: ChooseDealsView.ViewModel) {
        adapter.accept(state.items)
    }
}
