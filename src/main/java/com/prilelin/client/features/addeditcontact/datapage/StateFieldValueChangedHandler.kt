/*
 * Passes each edited state value on to pageView.uiEvents as a StateFieldValueChanged event, using
 * the fieldId of the item that the holder shows when the value arrives.
 */
package com.prilelin.client.features.addeditcontact.datapage

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class StateFieldValueChangedHandler(
    private val pageView: AddEditContactDataPageView,
    private val holder: AdapterDelegateViewHolder<AddEditContactDataPageView.AddressFieldItem>
) : (String) -> Unit {
    override fun invoke(value: String) {
        pageView.uiEvents
            .accept(
                AddEditContactDataPageView.UiEvent.StateFieldValueChanged(
                    holder.item.field.fieldId,
                    value
                )
            )
    }
}
