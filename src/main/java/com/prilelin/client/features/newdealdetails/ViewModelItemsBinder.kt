/*
 * Passes each view model's items list to the adapter; all other view model fields are ignored
 * here.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

internal class ViewModelItemsBinder(
    private val adapter: HeterogeneousAdapter
) : (NewDealDetailsView.ViewModel) -> Unit {
    override fun invoke(model: NewDealDetailsView.ViewModel) = adapter.accept(model.items)
}
