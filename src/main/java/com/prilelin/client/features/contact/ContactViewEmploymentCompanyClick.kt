/*
 * Forwards a click on an employment company as EmploymentCompanyClicked, carrying only that
 * company's contactId rather than the whole entity.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.domain.entities.ContactCompanyEntity

class ContactViewEmploymentCompanyClick(
    private val contactView: ContactView
) : (ContactCompanyEntity) -> Unit {

    override fun invoke(it: ContactCompanyEntity) =
        contactView.uiEvents.accept(ContactView.UiEvent.EmploymentCompanyClicked(it.contactId))

}
