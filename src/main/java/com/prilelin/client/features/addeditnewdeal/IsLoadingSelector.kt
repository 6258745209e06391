/*
 * Reads the loading flag from a ViewModel, as a reusable (ViewModel) -> Boolean selector.
 */
package com.prilelin.client.features.addeditnewdeal

import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.ViewModel

internal object IsLoadingSelector : (ViewModel) -> Boolean {

    override fun invoke(viewModel: ViewModel) = viewModel.isLoading
}
