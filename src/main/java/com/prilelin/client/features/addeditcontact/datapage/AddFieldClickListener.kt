/*
 * Turns a tap on a field row's add control into an add event pushed onto the owning page view's
 * uiEvents. The row's field is read from the holder at tap time, so a reused holder reports the
 * item it currently shows.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.domain.entities.isAddressGroup
import com.prilelin.client.domain.entities.isContactInfoGroup

internal class AddFieldClickListener(
    private val adapterDelegate: AdapterDelegateViewHolder<out AddEditContactDataPageView.ContactDataFieldItem>,
    private val owner: AddEditContactDataPageView
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Contact-info and address fields add a new entry to their group by groupId. A field of
        // either kind with a null groupId sends no event at all.
        if (adapterDelegate.item.field.isContactInfoGroup || adapterDelegate.item.field.isAddressGroup) {
            adapterDelegate.item.field.groupId?.let {
                owner.uiEvents.accept(AddEditContactDataPageView.UiEvent.AddGroupFieldClicked(it))
            }
        } else {
            // Every other field asks for another value of itself by fieldId.
            owner.uiEvents.accept(
                AddEditContactDataPageView.UiEvent.AddFieldClicked(
                    adapterDelegate.item.field.fieldId
                )
            )
        }
    }
}
