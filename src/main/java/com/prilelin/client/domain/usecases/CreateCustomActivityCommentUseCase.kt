/*
 * Adds a comment to a custom activity through ActivitiesRepository; the activity id and comment
 * text are passed on as given, with no checks or trimming here.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.repositories.ActivitiesRepository

import io.reactivex.Single

class CreateCustomActivityCommentUseCase(
    private val repository: ActivitiesRepository
) : UseCase {

    /**
     * Emits the comment as the server stored it.
     */
    operator fun invoke(activityId: String, commentText: String): Single<CommentEntity> =
        repository.createCustomActivityComment(activityId, commentText)
}
