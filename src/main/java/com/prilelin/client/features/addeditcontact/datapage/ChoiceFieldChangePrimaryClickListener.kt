/*
 * Sends a ChangePrimaryFieldValueClicked event to the page view's uiEvents when a choice row's
 * change-primary control is tapped. The event carries the field id of the holder's current item.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.ChoiceFieldItem
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.UiEvent

class ChoiceFieldChangePrimaryClickListener(
    private val view: AddEditContactDataPageView,
    private val adapterDelegate: AdapterDelegateViewHolder<ChoiceFieldItem>
) : View.OnClickListener {

    /**
     * The field id is read at tap time, so it follows the holder's current binding.
     */
    override fun onClick(v: View) {
        view.uiEvents.accept(
            UiEvent.ChangePrimaryFieldValueClicked(fieldId = adapterDelegate.item.field.fieldId)
        )
    }
}
