/*
 * Renders a view model by handing its whole items list to the heterogeneous adapter's setItems.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

internal class ItemsAdapterBinder(private val adapter: HeterogeneousAdapter) : (ContactView.ViewModel) -> Unit {
    override fun invoke(model: ContactView.ViewModel) = adapter.setItems(model.items)
}
