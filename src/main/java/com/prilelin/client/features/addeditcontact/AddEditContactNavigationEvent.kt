package com.prilelin.client.features.addeditcontact

import com.prilelin.client.common.navigation.NavigationEvent

/**
 * Both close the contact form; the saved contact reaches the screen that opened the form through
 * its shared event, not through navigation.
 */
sealed class AddEditContactNavigationEvent : NavigationEvent {

    object BackClicked : AddEditContactNavigationEvent()

    object ContactSaved : AddEditContactNavigationEvent()
}
