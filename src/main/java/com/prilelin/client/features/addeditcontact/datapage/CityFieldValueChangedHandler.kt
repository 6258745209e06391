/*
 * Passes each edited city value on to pageView.uiEvents as a CityFieldValueChanged event, using
 * the fieldId of the item that the holder shows when the value arrives.
 */
package com.prilelin.client.features.addeditcontact.datapage

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class CityFieldValueChangedHandler(
    private val pageView: AddEditContactDataPageView,
    private val holder: AdapterDelegateViewHolder<AddEditContactDataPageView.AddressFieldItem>
) : (String) -> Unit {
    override fun invoke(value: String) {
        pageView.uiEvents
            .accept(
                AddEditContactDataPageView.UiEvent.CityFieldValueChanged(
                    holder.item.field.fieldId,
                    value
                )
            )
    }
}
