/*
 * Builds a TitleFieldValueChanged event from the holder's current field id and the given text. The
 * text is converted to a String, so later edits to the source CharSequence don't change the event.
 */
package com.prilelin.client.features.editdealdatafields

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.CompanyFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.UiEvent

class TitleFieldValueChanged(private val holder: AdapterDelegateViewHolder<CompanyFieldItem>) : (CharSequence) -> UiEvent.TitleFieldValueChanged {
    override fun invoke(text: CharSequence): UiEvent.TitleFieldValueChanged {
        return UiEvent.TitleFieldValueChanged(holder.item.field.fieldId, text.toString())
    }
}
