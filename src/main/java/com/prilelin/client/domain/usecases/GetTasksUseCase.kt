/*
 * Fetches a page of tasks from the tasks repository, forwarding every filter in the same order.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.TasksEntity
import com.prilelin.client.domain.repositories.TasksRepository

import io.reactivex.Single

class GetTasksUseCase(private val repository: TasksRepository) : UseCase {

    /**
     * The due-date bounds and the completed, delegated and important flags default to null.
     * assignedTo has no default but may be null, while tags, page and perPage must always be
     * supplied.
     */
    operator fun invoke(
        dueDateFrom: String? = null,
        dueDateTo: String? = null,
        assignedTo: String?,
        tags: List<String>,
        completed: Boolean? = null,
        isDelegated: Boolean? = null,
        isImportant: Boolean? = null,
        page: Int,
        perPage: Int
    ): Single<TasksEntity> = repository.getTasks(
        dueDateFrom,
        dueDateTo,
        assignedTo,
        tags,
        completed,
        isDelegated,
        isImportant,
        page,
        perPage
    )
}
