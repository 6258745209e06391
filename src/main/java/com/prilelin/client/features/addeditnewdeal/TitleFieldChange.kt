/*
 * Turns new title text into a TitleFieldValueChanged event for the bound field. Unlike the company
 * name mapper, it uses the text passed in.
 */
package com.prilelin.client.features.addeditnewdeal

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class TitleFieldChange(
    private val holder: AdapterDelegateViewHolder<AddEditNewDealView.CompanyFieldItem>
) : (CharSequence) -> AddEditNewDealView.UiEvent.TitleFieldValueChanged {
    override fun invoke(it: CharSequence) =
        AddEditNewDealView.UiEvent.TitleFieldValueChanged(holder.item.field.fieldId, it.toString())
}
