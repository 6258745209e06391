/*
 * Reports a tap on the contact owner as ContactOwnerClicked. The UserEntity argument, which may be
 * null, is ignored.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.features.contact.ContactView.UiEvent

internal class OwnerHandler(private val view: ContactView) : (UserEntity?) -> Unit {
    override fun invoke(entity: UserEntity?) = view.uiEvents.accept(UiEvent.ContactOwnerClicked)
}
