/*
 * Navigation events the bio screen sends to the coordinator: only going back.
 */
package com.prilelin.client.features.contactbio

import com.prilelin.client.common.navigation.NavigationEvent

sealed class ContactBioNavigationEvent : NavigationEvent {

    object BackClicked : ContactBioNavigationEvent()
}
