/*
 * Lists the navigation events the tasks host can emit; both click events carry an outgoing event
 * ID, while BackClicked carries no data.
 */
package com.prilelin.client.features.tasks

import com.prilelin.client.common.navigation.NavigationEvent

sealed class TasksHostNavigationEvent : NavigationEvent {

    class AddNewTaskClicked(val outEventId: String) : TasksHostNavigationEvent()

    data object BackClicked : TasksHostNavigationEvent()

    class ShowFilterClicked(val outEventId: String) : TasksHostNavigationEvent()
}
