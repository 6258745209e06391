/*
 * Fetches one message thread by its id from MessagesRepository and emits the MessagesThreadEntity
 * as the repository returns it.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.MessagesThreadEntity
import com.prilelin.client.domain.repositories.MessagesRepository

import io.reactivex.Single

class GetMessagesThreadUseCase(
    private val repository: MessagesRepository
) : UseCase {

    operator fun invoke(threadId: String): Single<MessagesThreadEntity> = repository.getMessagesThread(threadId)
}
