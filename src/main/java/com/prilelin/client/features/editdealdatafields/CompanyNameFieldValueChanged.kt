/*
 * Maps a change to the company name field into a CompanyNameFieldValueChanged event, using the
 * field id from the holder's current item. The value is taken from the view's text at call time,
 * not from the text argument, which this function ignores.
 */
package com.prilelin.client.features.editdealdatafields

import android.widget.AutoCompleteTextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.CompanyFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.UiEvent

class CompanyNameFieldValueChanged(private val holder: AdapterDelegateViewHolder<CompanyFieldItem>,
                                   private val valueView: AutoCompleteTextView) :
        (CharSequence) -> UiEvent.CompanyNameFieldValueChanged {
    override fun invoke(text: CharSequence): UiEvent.CompanyNameFieldValueChanged {
        return UiEvent.CompanyNameFieldValueChanged(holder.item.field.fieldId, valueView.text.toString())
    }
}
