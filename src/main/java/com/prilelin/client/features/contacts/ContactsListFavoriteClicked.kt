/*
 * Turns a favorite click into a ContactFavoriteClicked event on the view's uiEvents. The event
 * carries the whole contact entity, not just its id.
 */
package com.prilelin.client.features.contacts

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.features.contacts.ContactsView.UiEvent

internal class ContactsListFavoriteClicked(private val view: ContactsView): (ContactEntity) -> Unit {
    override fun invoke(contact: ContactEntity) {
        view.uiEvents.accept(UiEvent.ContactFavoriteClicked(contact))
    }
}
