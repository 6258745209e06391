/*
 * Treats two view models as equal when their item lists are equalTo each other. Other view model
 * fields are not compared.
 */
package com.prilelin.client.features.editdealdatafields

import kotlinx.collections.equalTo

internal object ViewModelItemsEquality : (EditDealDataFieldsView.ViewModel, EditDealDataFieldsView.ViewModel) -> Boolean {

    override fun invoke(oldViewModel: EditDealDataFieldsView.ViewModel, newViewModel: EditDealDataFieldsView.ViewModel) = oldViewModel.items equalTo newViewModel.items
}
