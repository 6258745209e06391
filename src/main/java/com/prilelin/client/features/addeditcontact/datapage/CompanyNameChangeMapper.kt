/*
 * Builds a CompanyNameFieldValueChanged event when the company name changes. The emitted sequence
 * is ignored, and the value is read again from the view's current text. The field id comes from
 * whichever item the holder has bound at call time.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.widget.AutoCompleteTextView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class CompanyNameChangeMapper(
    private val holder: AdapterDelegateViewHolder<AddEditContactDataPageView.CompanyFieldItem>,
    private val view: AutoCompleteTextView
) : (CharSequence) -> AddEditContactDataPageView.UiEvent.CompanyNameFieldValueChanged {
    override fun invoke(
        it: CharSequence
    ): AddEditContactDataPageView.UiEvent.CompanyNameFieldValueChanged =
        AddEditContactDataPageView.UiEvent.CompanyNameFieldValueChanged(
            holder.item.field.fieldId,
            view.text.toString()
        )
}
