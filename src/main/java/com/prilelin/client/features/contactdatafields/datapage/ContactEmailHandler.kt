/*
 * Forwards a clicked email address to the contact data page as an EmailClicked UI event.
 */
package com.prilelin.client.features.contactdatafields.datapage

class ContactEmailHandler(private val pageView: ContactDataPageView) : (String) -> Unit {

    override fun invoke(email: String) {
        pageView.uiEvents.accept(ContactDataPageView.UiEvent.EmailClicked(email))
    }
}
