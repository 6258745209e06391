/*
 * Passes each edited street value on to pageView.uiEvents as a StreetFieldValueChanged event,
 * using the fieldId of the item that the holder shows when the value arrives, not the item it had
 * when it was built.
 */
package com.prilelin.client.features.addeditcontact.datapage

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class StreetFieldValueChangedHandler(
    private val pageView: AddEditContactDataPageView,
    private val holder: AdapterDelegateViewHolder<AddEditContactDataPageView.AddressFieldItem>
) : (String) -> Unit {
    override fun invoke(value: String) {
        pageView.uiEvents
            .accept(
                AddEditContactDataPageView.UiEvent.StreetFieldValueChanged(
                    holder.item.field.fieldId,
                    value
                )
            )
    }
}
