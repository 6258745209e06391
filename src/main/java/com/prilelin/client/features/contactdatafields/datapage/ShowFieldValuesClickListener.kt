/*
 * Reacts to a tap on a choice-field row by sending a ShowFieldValuesClicked event through the
 * page's uiEvents. The event carries the field id and the first stored value, or null when there
 * is none.
 */
package com.prilelin.client.features.contactdatafields.datapage

import android.view.View

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class ShowFieldValuesClickListener(
    private val contactDataPageView: ContactDataPageView,
    private val adapterDelegate: AdapterDelegateViewHolder<ContactDataPageView.ContactChoiceFieldItem>
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The item is read at click time, so the event reflects the row currently bound to this
        // holder.
        contactDataPageView.uiEvents.accept(
            ContactDataPageView.UiEvent.ShowFieldValuesClicked(
                fieldId = adapterDelegate.item.field.fieldId,
                value = adapterDelegate.item.field.value?.firstOrNull()
            )
        )
    }
}
