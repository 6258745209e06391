/*
 * Navigation events from the contact data page. Each one carries only what its action needs: an
 * email address, a contact with a phone number, or a contact id.
 */
package com.prilelin.client.features.contactdatafields.datapage

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ContactEntity

sealed class ContactDataPageNavigationEvent : NavigationEvent {
    class SendEmailClicked(val email: String) : ContactDataPageNavigationEvent()
    class LogCallClicked(val contact: ContactEntity, val phoneNumber: String) : ContactDataPageNavigationEvent()
    class ShowCompanyClicked(val contactId: String) : ContactDataPageNavigationEvent()
}
