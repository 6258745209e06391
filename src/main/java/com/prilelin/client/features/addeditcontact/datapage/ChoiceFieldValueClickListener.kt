/*
 * Reports a tap on a choice row's value as a ShowFieldValuesClicked event on the page view's
 * uiEvents. The event carries the field id and the row's currently selected value, so the page can
 * offer choices for that field.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.ChoiceFieldItem
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.UiEvent

class ChoiceFieldValueClickListener(
    private val view: AddEditContactDataPageView,
    private val adapterDelegate: AdapterDelegateViewHolder<ChoiceFieldItem>
) : View.OnClickListener {

    override fun onClick(v: View) {
        // This is the first entry of the field's value list, and it is null when the list is null
        // or empty.
        val selectedValue = adapterDelegate.item.field.value?.firstOrNull()

        view.uiEvents.accept(
            UiEvent.ShowFieldValuesClicked(
                fieldId = adapterDelegate.item.field.fieldId,
                value = selectedValue
            )
        )
    }
}
