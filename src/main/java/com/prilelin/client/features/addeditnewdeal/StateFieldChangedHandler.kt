/*
 * Sends the debounced state text of an address item to the view's uiEvents as
 * StateFieldValueChanged, paired with the field's id.
 */
package com.prilelin.client.features.addeditnewdeal

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class StateFieldChangedHandler(
    private val addEditView: AddEditNewDealView,
    private val holder: AdapterDelegateViewHolder<AddEditNewDealView.AddressFieldItem>
) : (String) -> Unit {
    /**
     * holder.item is read when a value arrives, so the id is that of the item bound at that
     * moment.
     */
    override fun invoke(value: String) {
        addEditView.uiEvents.accept(
            AddEditNewDealView.UiEvent.StateFieldValueChanged(
                holder.item.field.fieldId, value
            )
        )
    }
}
