/*
 * Forwards a clicked location string inside a LocationClicked event on the contact view's
 * uiEvents.
 */
package com.prilelin.client.features.contact

class ContactViewLocationClick(
    private val contactView: ContactView
) : (String) -> Unit {

    override fun invoke(it: String) =
        contactView.uiEvents.accept(ContactView.UiEvent.LocationClicked(it))

}
