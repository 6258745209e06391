/*
 * Fetches one message by id from MessagesRepository and emits the MessageEntity unchanged, with no
 * mapping here.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.MessageEntity
import com.prilelin.client.domain.repositories.MessagesRepository

import io.reactivex.Single

class GetMessageUseCase(
    private val repository: MessagesRepository
) : UseCase {

    operator fun invoke(messageId: String): Single<MessageEntity> = repository.getMessage(messageId)
}
