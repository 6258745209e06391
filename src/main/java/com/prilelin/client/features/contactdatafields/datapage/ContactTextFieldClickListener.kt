/*
 * Turns a click on one contact text field into at most one UI event for the page. The field's
 * formatted value is taken, and an empty value emits nothing. Otherwise the field's group picks
 * the event: email, phone number, location, or a web URL for both URL and social groups.
 */
package com.prilelin.client.features.contactdatafields.datapage

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

/**
 * Holding the view holder rather than an item means onClick reads whichever item is bound at click
 * time.
 */
class ContactTextFieldClickListener(
    private val adapterDelegate: AdapterDelegateViewHolder<ContactDataPageView.ContactTextFieldItem>,
    private val pageView: ContactDataPageView
) : View.OnClickListener {

    override fun onClick(view: View?) {
        adapterDelegate.item.field.getFormattedValue()
            .takeIf { it.isNotEmpty() }
            ?.let { formattedValue ->
                when {
                    // The group checks run in order and the first match wins. A field in none of
                    // these groups emits nothing.
                    adapterDelegate.item.field.isEmailGroup() -> pageView.uiEvents.accept(
                        ContactDataPageView.UiEvent.EmailClicked(formattedValue)
                    )
                    adapterDelegate.item.field.isPhoneGroup() -> pageView.uiEvents.accept(
                        ContactDataPageView.UiEvent.PhoneNumberClicked(formattedValue)
                    )
                    adapterDelegate.item.field.isAddressGroup() -> pageView.uiEvents.accept(
                        ContactDataPageView.UiEvent.LocationClicked(formattedValue)
                    )
                    adapterDelegate.item.field.isUrlGroup() -> pageView.uiEvents.accept(
                        ContactDataPageView.UiEvent.WebUrlClicked(formattedValue)
                    )
                    adapterDelegate.item.field.isSocialGroup() -> pageView.uiEvents.accept(
                        ContactDataPageView.UiEvent.WebUrlClicked(formattedValue)
                    )
                }
            }
    }
}
