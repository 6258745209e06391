/*
 * Navigation events the change log screen emits; back is the only one.
 */
package com.prilelin.client.features.changelog

import com.prilelin.client.common.navigation.NavigationEvent

internal sealed class ChangeLogNavigationEvent: NavigationEvent {
    object BackClicked: ChangeLogNavigationEvent()
}
