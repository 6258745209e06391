/*
 * Deletes one comment, given by task id and comment id, by returning the tasks repository's
 * Completable unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.TasksRepository

import io.reactivex.Completable

class DeleteTaskCommentUseCase(private val repository: TasksRepository
) : UseCase {

    operator fun invoke(taskId: String, commentId: String): Completable {

        return repository.deleteTaskComment(taskId, commentId)

    }

}
