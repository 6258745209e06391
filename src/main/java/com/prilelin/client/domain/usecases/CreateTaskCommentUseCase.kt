/*
 * Adds a comment to a task through TasksRepository; the task id and comment text go to the
 * repository as given, with no checks here.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.repositories.TasksRepository

import io.reactivex.Single

class CreateTaskCommentUseCase(
    private val repository: TasksRepository
) : UseCase {

    /**
     * Emits the comment as the server stored it.
     */
    operator fun invoke(taskId: String, commentText: String): Single<CommentEntity> =
        repository.createTaskComment(taskId, commentText)
}
