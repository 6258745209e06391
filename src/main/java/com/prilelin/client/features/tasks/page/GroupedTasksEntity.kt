/*
 * Holds tasks split into overdue, today, upcoming and no-due-date groups, where any group may be
 * null.
 */
package com.prilelin.client.features.tasks.page

import com.prilelin.client.domain.entities.TasksEntity

data class GroupedTasksEntity(
    val overdueTasks: TasksEntity?,
    val todayTasks: TasksEntity?,
    val upcomingTasks: TasksEntity?,
    val noDueDateTasks: TasksEntity?,
)
