/*
 * Closed set of navigation events the settings screen emits for its contact import, notifications
 * and back clicks.
 */
package com.prilelin.client.features.settings

import com.prilelin.client.common.navigation.NavigationEvent

sealed class SettingsNavigationEvent : NavigationEvent {
    data object ImportContactsClicked : SettingsNavigationEvent()
    data object NotificationsClicked : SettingsNavigationEvent()
    data object BackClicked : SettingsNavigationEvent()
}
