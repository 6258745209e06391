/*
 * Sets or clears a task's completion through the tasks repository. A non-null completeTime calls
 * setTaskComplete and null calls removeTaskComplete; the time itself is never passed on.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.TasksRepository

import io.reactivex.Completable

class UpdateTaskCompletionUseCase(
    private val repository: TasksRepository
) : UseCase {

    operator fun invoke(taskId: String, completeTime: String?): Completable =
        if (completeTime != null) repository.setTaskComplete(taskId) else repository.removeTaskComplete(taskId)
}
