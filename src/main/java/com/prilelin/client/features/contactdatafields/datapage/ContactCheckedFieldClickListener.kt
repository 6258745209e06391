/*
 * Turns a click on a checked-field row into a BooleanFieldChanged event carrying the row's field
 * id and the opposite of its current value.
 */
package com.prilelin.client.features.contactdatafields.datapage

import android.view.View

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

class ContactCheckedFieldClickListener(
    private val contactDataPageView: ContactDataPageView,
    private val adapterDelegate: AdapterDelegateViewHolder<ContactDataPageView.ContactCheckedFieldItem>
) : View.OnClickListener {

    override fun onClick(view: View) {
        // A null or empty value list counts as false, so the first click on such a row sends
        // "true".
        contactDataPageView.uiEvents.accept(
            ContactDataPageView.UiEvent.BooleanFieldChanged(
                fieldId = adapterDelegate.item.field.fieldId,
                value = (!(adapterDelegate.item.field.value?.firstOrNull()?.toBoolean() ?: false)).toString()
            )
        )
    }
}
