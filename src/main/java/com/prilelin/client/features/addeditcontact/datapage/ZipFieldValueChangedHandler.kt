/*
 * Callback that forwards each new zip text to the owning page view's uiEvents as
 * ZipFieldValueChanged. The text is paired with the fieldId of the address item bound to the
 * holder at call time.
 */
package com.prilelin.client.features.addeditcontact.datapage

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class ZipFieldValueChangedHandler(
    private val owner: AddEditContactDataPageView,
    private val adapterDelegate: AdapterDelegateViewHolder<AddEditContactDataPageView.AddressFieldItem>
) :
    (String) -> Unit {
    override operator fun invoke(value: String) {
        owner.uiEvents.accept(
            AddEditContactDataPageView.UiEvent.ZipFieldValueChanged(
                adapterDelegate.item.field.fieldId, value
            )
        )
    }
}
