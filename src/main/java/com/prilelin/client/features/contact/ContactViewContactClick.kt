/*
 * Maps a click on a contact to one UI event, chosen by whether the contact is a person or a
 * company.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.domain.entities.ContactEntity

class ContactViewContactClick(private val contactView: ContactView) : (ContactEntity) -> Unit {

    override fun invoke(contact: ContactEntity) = when {
        // Order matters: a person with a non-empty parentCompany must match here before the plain
        // person case below, which would otherwise catch it.
        contact.isPerson && contact.parentCompany.isNotEmpty() ->
            contactView.uiEvents.accept(ContactView.UiEvent.CompanyClicked)

        contact.isPerson ->
            contactView.uiEvents.accept(ContactView.UiEvent.AddTitleClicked)

        contact.isCompany ->
            contactView.uiEvents.accept(ContactView.UiEvent.LinkedContactsClicked)

        else -> Unit
    }
}
