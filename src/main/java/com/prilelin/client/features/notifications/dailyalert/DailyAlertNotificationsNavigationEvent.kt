/*
 * Navigation events for the daily alert notifications screen; only a back click exists.
 */
package com.prilelin.client.features.notifications.dailyalert

import com.prilelin.client.common.navigation.NavigationEvent

sealed class DailyAlertNotificationsNavigationEvent : NavigationEvent {
    data object BackClicked : DailyAlertNotificationsNavigationEvent()
}
