/*
 * Describes one tab of the tasks host: each subclass marks which kind of tab it is, while the
 * shared base holds its TaskType and its event ID.
 */
package com.prilelin.client.features.tasks

/**
 * The subclasses add no members and only pass both values up, so callers tell tabs apart by class
 * or by taskType.
 */
sealed class TasksTabItem(
    val taskType: TaskType,
    val inEventId: String,
) {
    class UpcomingTasks(
        taskType: TaskType,
        inEventId: String
    ) : TasksTabItem(taskType, inEventId)

    class CompletedTasks(
        taskType: TaskType,
        inEventId: String
    ) : TasksTabItem(taskType, inEventId)

    class DelegatedTasks(
        taskType: TaskType,
        inEventId: String
    ) : TasksTabItem(taskType, inEventId)

    class OverdueTasks(
        taskType: TaskType,
        inEventId: String
    ) : TasksTabItem(taskType, inEventId)

    class StarredTasks(
        taskType: TaskType,
        inEventId: String
    ) : TasksTabItem(taskType, inEventId)
}
