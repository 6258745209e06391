/*
 * Tells whether a ViewModel holds any field items, and is false when fieldItems is empty.
 */
package com.prilelin.client.features.addeditnewdeal

import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.ViewModel

internal object NonEmptyFieldItems : (ViewModel) -> Boolean {

    override fun invoke(viewModel: ViewModel) = viewModel.fieldItems.isNotEmpty()
}
