/*
 * Maps any Unit signal to the single BackClicked UI event object.
 */
package com.prilelin.client.features.addeditnewdeal

internal object ToolbarBackClicked : (Unit) -> AddEditNewDealView.UiEvent.BackClicked {
    override fun invoke(unit: Unit) = AddEditNewDealView.UiEvent.BackClicked
}
