/*
 * Adds a comment to a call through CallsRepository; the call id and comment text go to the
 * repository as given, with no checks here.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.repositories.CallsRepository

import io.reactivex.Single

class CreateCallCommentUseCase(
    private val repository: CallsRepository
) : UseCase {

    /**
     * Emits the comment as the server stored it.
     */
    operator fun invoke(callId: String, commentText: String): Single<CommentEntity> =
        repository.createCallComment(callId, commentText)
}
