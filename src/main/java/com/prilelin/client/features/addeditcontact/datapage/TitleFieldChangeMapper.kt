/*
 * Builds a TitleFieldValueChanged event from the changed title text. It takes the field id from
 * the item bound to the holder when the change arrives, so a recycled holder reports its current
 * field.
 */
package com.prilelin.client.features.addeditcontact.datapage

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class TitleFieldChangeMapper(
    private val holder: AdapterDelegateViewHolder<AddEditContactDataPageView.CompanyFieldItem>
) : (CharSequence) -> AddEditContactDataPageView.UiEvent.TitleFieldValueChanged {
    override fun invoke(
        it: CharSequence
    ): AddEditContactDataPageView.UiEvent.TitleFieldValueChanged =
        AddEditContactDataPageView.UiEvent.TitleFieldValueChanged(
            holder.item.field.fieldId,
            it.toString()
        )
}
