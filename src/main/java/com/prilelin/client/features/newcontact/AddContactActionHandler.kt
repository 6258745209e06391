/*
 * Pushes AddContactClicked onto the view's uiEvents whenever an add-contact action item is
 * invoked, ignoring the item's contents.
 */
package com.prilelin.client.features.newcontact

import com.prilelin.client.features.liveprofile.AddContactActionItem

internal class AddContactActionHandler(private val view: NewContactView) : Function1<AddContactActionItem, Unit> {

    override fun invoke(item: AddContactActionItem) {
        view.uiEvents.accept(NewContactView.UiEvent.AddContactClicked)
    }
}
