/*
 * Replaces the adapter's list contents with the items of each view model passed in, and reads
 * nothing else from the model.
 */
package com.prilelin.client.features.socialinfo.signals.page

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

internal class AdapterItemsUpdater(private val adapter: HeterogeneousAdapter) : (SignalsPageView.ViewModel) -> Unit {
    override fun invoke(model: SignalsPageView.ViewModel) {
        adapter.setItems(model.items)
    }
}
