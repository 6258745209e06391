/*
 * Declares the navigation events the task notifications screen can send; its single event is a
 * back click.
 */
package com.prilelin.client.features.notifications.task

import com.prilelin.client.common.navigation.NavigationEvent

sealed class TaskNotificationsNavigationEvent : NavigationEvent {

    data object BackClicked : TaskNotificationsNavigationEvent()
}
