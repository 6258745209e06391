/*
 * Navigation events this screen emits: going back, or opening the contact editor with the selected
 * tab and the event id to answer on.
 */
package com.prilelin.client.features.contactdatafields

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ContactEntity

sealed class ContactDataFieldsNavigationEvent: NavigationEvent {

    object BackClicked: ContactDataFieldsNavigationEvent()

    class EditContactClicked(
        val contact: ContactEntity,
        val selectedTabId: String,
        val outEventId: String
    ): ContactDataFieldsNavigationEvent()

}
