package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.TasksFilterEntity
import io.reactivex.Single

interface TasksFilterRepository {
    val isTasksFilterEmpty: Single<Boolean>

    val tasksFilter: Single<TasksFilterEntity>

    /**
     * Returns nothing, so a failed update cannot reach the caller.
     */
    fun updateTasksFilter(filter: TasksFilterEntity)
}
