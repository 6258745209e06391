/*
 * Reads and replaces the task list filter. Both reads are Singles, while the update is a plain
 * call with no Rx result.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.TasksFilterEntity
import io.reactivex.Single

interface TasksFilterRepository {
    fun isTasksFilterEmpty(): Single<Boolean>

    fun getTasksFilter(): Single<TasksFilterEntity>

    fun updateTasksFilter(filter: TasksFilterEntity)
}
