/*
 * Navigation events from the message web form; the sealed type limits them to a back click.
 */
package com.prilelin.client.features.messagewebform

import com.prilelin.client.common.navigation.NavigationEvent

sealed class MessageWebFormNavigationEvent : NavigationEvent {
    data object BackClicked : MessageWebFormNavigationEvent()
}
