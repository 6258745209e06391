/*
 * Emits SocialInfoClicked for a click on a personal info item; the clicked item itself is ignored,
 * so every item emits the same event.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.common.platform.recyclerview.ContactPersonalInfoItem

class ContactViewSocialInfoClick(
    private val contactView: ContactView
) : (ContactPersonalInfoItem) -> Unit {

    override fun invoke(it: ContactPersonalInfoItem) =
        contactView.uiEvents.accept(ContactView.UiEvent.SocialInfoClicked)

}
