/*
 * A closed set of navigation events for the tasks page, each carrying the data needed to open the
 * next screen plus an outEventId.
 */
package com.prilelin.client.features.tasks.page

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.TaskEntity
import com.prilelin.client.domain.entities.TaskGroupType
import com.prilelin.client.domain.entities.TasksFilterEntity
import com.prilelin.client.features.tasks.TaskType

sealed class TasksNavigationEvent : NavigationEvent {

    class ShowTaskClicked(val task: TaskEntity, val outEventId: String) : TasksNavigationEvent()

    /**
     * The task type, group and filter travel together, so the group screen can be opened with the
     * same selection the page had.
     */
    class ShowAllTasksByGroupClicked(val taskType: TaskType, val groupType: TaskGroupType, val filter: TasksFilterEntity, val outEventId: String) : TasksNavigationEvent()
}
