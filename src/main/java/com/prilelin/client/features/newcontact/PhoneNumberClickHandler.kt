/*
 * Wraps a tapped phone number in a PhoneNumberClicked event and pushes it onto uiEvents.
 */
package com.prilelin.client.features.newcontact

internal class PhoneNumberClickHandler(private val view: NewContactView) : Function1<String, Unit> {

    override fun invoke(phoneNumber: String) {
        view.uiEvents.accept(NewContactView.UiEvent.PhoneNumberClicked(phoneNumber))
    }
}
