package com.prilelin.client.features.editdealdatafields

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

/**
 * Sends the field id of whichever item the holder is bound to when clicked.
 */
internal class DeleteFieldClickListener(
    private val fieldsView: EditDealDataFieldsView,
    private val holder: AdapterDelegateViewHolder<EditDealDataFieldsView.EditableFieldItem>
): View.OnClickListener {
    override fun onClick(v: View) {
        fieldsView.uiEvents.accept(EditDealDataFieldsView.UiEvent.DeleteFieldClicked(holder.item.field.fieldId))
    }
}
