/*
 * Navigation events emitted from the notifications screens: three carry the outEventId of the
 * clicked notification group, and BackClicked carries no data.
 */
package com.prilelin.client.features.notifications

import com.prilelin.client.common.navigation.NavigationEvent

sealed class NotificationsNavigationEvent : NavigationEvent {
    data class ActivitiesNotificationsClicked(val outEventId: String): NotificationsNavigationEvent()

    data class TasksNotificationsClicked(val outEventId: String): NotificationsNavigationEvent()

    data class DailyAlertNotificationsClicked(val outEventId: String): NotificationsNavigationEvent()

    object BackClicked: NotificationsNavigationEvent()
}
