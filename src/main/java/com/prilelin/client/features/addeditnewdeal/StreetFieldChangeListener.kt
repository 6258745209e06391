/*
 * Receives new street text and emits StreetFieldValueChanged with that text and the fieldId of the
 * item currently bound to the holder.
 */
package com.prilelin.client.features.addeditnewdeal

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

class StreetFieldChangeListener(private val view: AddEditNewDealView, private val holder: AdapterDelegateViewHolder<AddEditNewDealView.AddressFieldItem>) : (String) -> Unit{
    override fun invoke(text: String) {
        view.uiEvents.accept(AddEditNewDealView.UiEvent.StreetFieldValueChanged(holder.item.field.fieldId, text))
    }
}
