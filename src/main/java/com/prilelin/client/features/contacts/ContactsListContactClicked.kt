/*
 * Turns a click on a contact into a ContactClicked event on the view's uiEvents. The event carries
 * only that contact's id.
 */
package com.prilelin.client.features.contacts

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.features.contacts.ContactsView.UiEvent

internal class ContactsListContactClicked(private val view: ContactsView): (ContactEntity) -> Unit {
    override fun invoke(contact: ContactEntity) {
        view.uiEvents.accept(UiEvent.ContactClicked(contact.id))
    }

}
