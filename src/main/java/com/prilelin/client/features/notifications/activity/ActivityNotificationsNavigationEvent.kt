/*
 * Navigation events of the activity notifications screen; back press is the only case defined.
 */
package com.prilelin.client.features.notifications.activity

import com.prilelin.client.common.navigation.NavigationEvent

sealed class ActivityNotificationsNavigationEvent : NavigationEvent {
    data object BackClicked : ActivityNotificationsNavigationEvent()
}
