/*
 * Sealed navigation events for the filtered tasks screen: going back, or showing one task paired
 * with an out event id.
 */
package com.prilelin.client.features.tasks.filteredtasks

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.TaskEntity

sealed class FilteredTasksNavigationEvent : NavigationEvent {

    object BackClicked : FilteredTasksNavigationEvent()

    class ShowTaskClicked(
        val task: TaskEntity,
        val outEventId: String,
    ) : FilteredTasksNavigationEvent()
}
