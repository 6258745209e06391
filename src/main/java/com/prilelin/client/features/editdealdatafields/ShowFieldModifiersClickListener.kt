/*
 * Turns a tap on a row's modifier text into ShowFieldModifiersClicked, using the field id read
 * from the holder's current item at tap time.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class ShowFieldModifiersClickListener(
    private val fieldsView: EditDealDataFieldsView,
    private val holder: AdapterDelegateViewHolder<EditDealDataFieldsView.EditableFieldItem>
): View.OnClickListener {
    override fun onClick(v: View) {
        fieldsView.uiEvents.accept(EditDealDataFieldsView.UiEvent.ShowFieldModifiersClicked(holder.item.field.fieldId))
    }
}
