/*
 * Deletes one comment, given by activity id and comment id, from a custom activity by returning
 * the activities repository's Completable unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ActivitiesRepository

import io.reactivex.Completable

class DeleteCustomActivityCommentUseCase(private val repository: ActivitiesRepository
) : UseCase {

    operator fun invoke(activityId: String, commentId: String): Completable {

        return repository.deleteCustomActivityComment(activityId, commentId)

    }

}
