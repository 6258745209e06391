/*
 * Turns a tap on any contact data field row into ShowFieldModifiersClicked for the bound item's
 * fieldId, pushed onto the owning page view's uiEvents. The field is read at tap time.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class ShowFieldModifiersClickListener(
    private val owner: AddEditContactDataPageView,
    private val adapterDelegate: AdapterDelegateViewHolder<out AddEditContactDataPageView.ContactDataFieldItem>
) : View.OnClickListener {
    override fun onClick(view: View) {
        owner.uiEvents.accept(
            AddEditContactDataPageView.UiEvent.ShowFieldModifiersClicked(
                adapterDelegate.item.field.fieldId
            )
        )
    }
}
