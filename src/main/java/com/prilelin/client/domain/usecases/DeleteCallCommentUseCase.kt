/*
 * Removes one comment from a call through the calls repository. Both ids are passed unchanged and
 * its Completable is returned as is.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.CallsRepository
import io.reactivex.Completable

class DeleteCallCommentUseCase(
    private val repository: CallsRepository,
) : UseCase {

    operator fun invoke(callId: String, commentId: String): Completable =
        repository.deleteCallComment(callId, commentId)
}
