/*
 * Turns a text-change signal from the company name box into a CompanyNameFieldValueChanged event
 * carrying the bound field's id.
 */
package com.prilelin.client.features.addeditnewdeal

import android.widget.AutoCompleteTextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class CompanyNameChange(
    private val holder: AdapterDelegateViewHolder<AddEditNewDealView.CompanyFieldItem>,
    private val companyNameView: AutoCompleteTextView
) : (CharSequence) -> AddEditNewDealView.UiEvent.CompanyNameFieldValueChanged {
    /**
     * The incoming text is ignored. The value is read again from the view at call time.
     */
    override fun invoke(it: CharSequence) =
        AddEditNewDealView.UiEvent.CompanyNameFieldValueChanged(
            holder.item.field.fieldId,
            companyNameView.text.toString()
        )
}
