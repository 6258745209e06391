/*
 * Maps any Unit input to the single BackClicked UI event, ignoring the input.
 */
package com.prilelin.client.features.editdealdatafields

private object ToolbarBackClickedMapper : (Unit) -> EditDealDataFieldsView.UiEvent.BackClicked {

    override fun invoke(unit: Unit) = EditDealDataFieldsView.UiEvent.BackClicked

}
