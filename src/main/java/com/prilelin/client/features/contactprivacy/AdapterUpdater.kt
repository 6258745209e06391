/*
 * Pushes each new view model's items into the heterogeneous adapter, then redraws the whole list
 * with notifyDataSetChanged instead of per-item updates.
 */
package com.prilelin.client.features.contactprivacy

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

internal class AdapterUpdater(
    private val adapter: HeterogeneousAdapter
) : (ContactPrivacyView.ViewModel) -> Unit {
    override fun invoke(model: ContactPrivacyView.ViewModel) {
        adapter.accept(model.items)
        adapter.notifyDataSetChanged()
    }
}
