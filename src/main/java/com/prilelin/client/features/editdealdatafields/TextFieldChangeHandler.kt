/*
 * Receives debounced edit text from FieldBindAction and sends it, with the current item's field
 * id, as a TextFieldChanged event.
 */
package com.prilelin.client.features.editdealdatafields

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class TextFieldChangeHandler(
    private val fieldsView: EditDealDataFieldsView,
    private val holder: AdapterDelegateViewHolder<EditDealDataFieldsView.EditableFieldItem>)
    : (String) -> Unit {

    override fun invoke(s: String) {
        fieldsView.uiEvents.accept(EditDealDataFieldsView.UiEvent.TextFieldChanged(holder.item.field.fieldId, s))
    }
}
