/*
 * Clears the important mark on one message through MessagesRepository; SetMessageImportantUseCase
 * is the matching call that sets it.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.MessagesRepository

import io.reactivex.Completable

class RemoveMessageImportantUseCase(
    private val repository: MessagesRepository
) : UseCase {

    operator fun invoke(messageId: String): Completable = repository.removeMessageImportant(messageId)
}
