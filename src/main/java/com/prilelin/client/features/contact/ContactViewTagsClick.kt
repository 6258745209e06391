/*
 * Emits EditTagsClicked for any click on the tags item; the item's contents are not passed along.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.common.platform.recyclerview.ContactTagsItem

class ContactViewTagsClick(
    private val contactView: ContactView
) : (ContactTagsItem) -> Unit {

    override fun invoke(it: ContactTagsItem) =
        contactView.uiEvents.accept(ContactView.UiEvent.EditTagsClicked)

}
