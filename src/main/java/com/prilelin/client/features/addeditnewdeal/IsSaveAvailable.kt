/*
 * Reads the isSaveAvailable flag from an AddEditNewDealView.ViewModel and returns it as is.
 */
package com.prilelin.client.features.addeditnewdeal

internal object IsSaveAvailable : (AddEditNewDealView.ViewModel) -> Boolean {
    override fun invoke(viewModel: AddEditNewDealView.ViewModel) =
        viewModel.isSaveAvailable
}
