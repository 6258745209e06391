/*
 * Groups the task type, grouping type and filter into one value, so they travel together as a
 * single injection parameter.
 */
package com.prilelin.client.features.tasks.filteredtasks

import com.prilelin.client.domain.entities.TaskGroupType
import com.prilelin.client.domain.entities.TasksFilterEntity
import com.prilelin.client.features.tasks.TaskType

internal data class FilteredTasksBundle(
    val taskType: TaskType,
    val groupType: TaskGroupType,
    val filter: TasksFilterEntity
)
