/*
 * Handles taps on an employment field row by sending a CompanyClicked UI event with the linked
 * company's contact id.
 */
package com.prilelin.client.features.contactdatafields.datapage

import android.view.View

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.features.contactdatafields.datapage.ContactDataPageView.ContactEmploymentFieldItem

class EmploymentCompanyClickListener(
    private val holder: AdapterDelegateViewHolder<ContactEmploymentFieldItem>,
    private val contactDataPageView: ContactDataPageView
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The item is read when the tap happens, so it is the row's current item. No event is sent
        // if company or contactId is null.
        holder.item.field.company?.contactId?.let {
            contactDataPageView.uiEvents.accept(ContactDataPageView.UiEvent.CompanyClicked(it))
        }
    }

}
