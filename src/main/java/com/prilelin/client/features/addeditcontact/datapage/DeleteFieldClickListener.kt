/*
 * Two tap listeners that both push DeleteFieldClicked with the bound item's fieldId onto the
 * owning page view's uiEvents. One serves any contact data field row and one serves company rows.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class DeleteFieldClickListener(
    private val owner: AddEditContactDataPageView,
    private val adapterDelegate: AdapterDelegateViewHolder<out AddEditContactDataPageView.ContactDataFieldItem>
) : View.OnClickListener {
    override fun onClick(view: View) {
        owner.uiEvents.accept(
            AddEditContactDataPageView.UiEvent.DeleteFieldClicked(
                adapterDelegate.item.field.fieldId
            )
        )
    }
}

/**
 * Company rows send the same DeleteFieldClicked event as other rows. Only the holder's item type
 * differs, so the receiver sees just a fieldId either way.
 */
internal class DeleteCompanyClickListener(
    private val pageView: AddEditContactDataPageView,
    private val holder: AdapterDelegateViewHolder<AddEditContactDataPageView.CompanyFieldItem>
) : View.OnClickListener {
    override fun onClick(view: View) {
        pageView.uiEvents
            .accept(
                AddEditContactDataPageView.UiEvent.DeleteFieldClicked(
                    holder.item.field.fieldId
                )
            )
    }
}
