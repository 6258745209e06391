/*
 * Replaces the list adapter's contents with the model's items on every call, whether or not the
 * items changed.
 */
package com.prilelin.client.features.newcontact

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

internal class ItemsBinder(private val adapter: HeterogeneousAdapter) : Function1<NewContactView.ViewModel, Unit> {

    override fun invoke(model: NewContactView.ViewModel) {
        adapter.setItems(model.items)
    }
}
