/*
 * Navigation events the new-contact screen emits. Every case except BackClicked carries its
 * payload: a phone number, an email, or a contact.
 */
package com.prilelin.client.features.newcontact

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ContactEntity

sealed class NewContactNavigationEvent : NavigationEvent {
    data object BackClicked : NewContactNavigationEvent()
    class LogCallClicked(val phoneNumber: String) : NewContactNavigationEvent()
    class SendEmailClicked(val email: String) : NewContactNavigationEvent()
    class ContactCreated(val contact: ContactEntity) : NewContactNavigationEvent()
    class ContactShown(val contact: ContactEntity) : NewContactNavigationEvent()
    /**
     * Unlike the fragment's argument, outEventId here cannot be null.
     */
    class EditContactShown(val contact: ContactEntity, val outEventId: String) : NewContactNavigationEvent()
}
