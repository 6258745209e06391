/*
 * Turns a tap on an address field's modifiers control into a ShowFieldModifiersClicked event on
 * the edit view's event stream, carrying that field's id.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

class AddressFieldModifiersClickListener(
    private val dealDataFieldsView: EditDealDataFieldsView,
    private val adapterDelegate: AdapterDelegateViewHolder<EditDealDataFieldsView.AddressFieldItem>)
    : View.OnClickListener {

    /**
     * The item is read when the tap happens, so a recycled holder reports the field it is bound to
     * now.
     */
    override fun onClick(view: View) {
        dealDataFieldsView.uiEvents.accept(
            EditDealDataFieldsView.UiEvent.ShowFieldModifiersClicked(
                adapterDelegate.item.field.fieldId
            )
        )
    }
}
