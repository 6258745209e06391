/*
 * Passes a tapped phone number string unchanged to the view as PhoneNumberClicked.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.features.contact.ContactView.UiEvent

internal class PhoneNumberHandler(private val view: ContactView) : (String) -> Unit {
    override fun invoke(it: String) = view.uiEvents.accept(UiEvent.PhoneNumberClicked(it))
}
