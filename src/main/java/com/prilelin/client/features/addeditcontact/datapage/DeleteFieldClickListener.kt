package com.prilelin.client.features.addeditcontact.datapage

import android.view.View

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

/**
 * Reports a delete request for the bound field by its id. The listener itself removes nothing.
 */
internal class DeleteFieldClickListener(
    private val owner: AddEditContactDataPageView,
    private val adapterDelegate: AdapterDelegateViewHolder<AddEditContactDataPageView.AddressFieldItem>
) : View.OnClickListener {
    override fun onClick(view: View) {
        owner.uiEvents.accept(
            AddEditContactDataPageView.UiEvent.DeleteFieldClicked(
                adapterDelegate.item.field.fieldId
            )
        )
    }
}
