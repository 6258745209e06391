/*
 * Deletes a whole message thread by id through MessagesRepository; the Completable reports only
 * completion or an error.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.MessagesRepository

import io.reactivex.Completable

class DeleteThreadUseCase(
    private val repository: MessagesRepository
) : UseCase {

    operator fun invoke(threadId: String): Completable = repository.deleteThread(threadId)
}
