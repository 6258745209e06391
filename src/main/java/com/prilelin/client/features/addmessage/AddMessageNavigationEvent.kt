/*
 * Navigation events the add-message screen sends: going back, or leaving after its message is
 * sent.
 */
package com.prilelin.client.features.addmessage

import com.prilelin.client.common.navigation.NavigationEvent

sealed class AddMessageNavigationEvent : NavigationEvent {
    object BackClicked : AddMessageNavigationEvent()
    object MessageSent : AddMessageNavigationEvent()
}
