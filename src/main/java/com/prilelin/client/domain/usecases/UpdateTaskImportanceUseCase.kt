/*
 * Sets or clears a task's important flag, calling setTaskImportant when isImportant is true and
 * removeTaskImportant otherwise, and returns that call's Completable.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.TasksRepository

import io.reactivex.Completable

class UpdateTaskImportanceUseCase(
    private val repository: TasksRepository
) : UseCase {

    operator fun invoke(taskId: String, isImportant: Boolean): Completable =
        if (isImportant) repository.setTaskImportant(taskId) else repository.removeTaskImportant(taskId)
}
