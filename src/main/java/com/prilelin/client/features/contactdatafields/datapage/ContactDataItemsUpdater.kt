/*
 * Pushes a new view model into the adapter, replacing its whole item list.
 */
package com.prilelin.client.features.contactdatafields.datapage

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

/**
 * Обновление данных
 */
class ContactDataItemsUpdater(
    private val adapter: HeterogeneousAdapter
) : (ContactDataPageView.ViewModel) -> Unit {

    override fun invoke(model: ContactDataPageView.ViewModel) {
        adapter.items = model.items
        // Full refresh: every row is rebound, with no per-item diff.
        adapter.notifyDataSetChanged()
    }

}
