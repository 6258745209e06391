/*
 * Turns a tap on a choice row's add-value control into an AddFieldClicked event on the page view's
 * uiEvents. The event carries the field id of the item the holder is bound to at tap time.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.ChoiceFieldItem
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.UiEvent

class ChoiceFieldAddClickListener(
    private val view: AddEditContactDataPageView,
    private val adapterDelegate: AdapterDelegateViewHolder<ChoiceFieldItem>
) : View.OnClickListener {

    /**
     * The item is read here rather than in the constructor, so a recycled holder reports its
     * current field.
     */
    override fun onClick(v: View) {
        view.uiEvents.accept(
            UiEvent.AddFieldClicked(
                fieldId = adapterDelegate.item.field.fieldId
            )
        )
    }
}
