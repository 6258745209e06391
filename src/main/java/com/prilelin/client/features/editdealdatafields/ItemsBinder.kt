/*
 * Passes the view model's items to the adapter through accept. No other part of the view model is
 * used.
 */
package com.prilelin.client.features.editdealdatafields

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

internal class ItemsBinder(
    private val adapter: HeterogeneousAdapter
) : (EditDealDataFieldsView.ViewModel) -> Unit {

    override fun invoke(viewModel: EditDealDataFieldsView.ViewModel) = adapter.accept(viewModel.items)
}
