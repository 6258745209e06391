/*
 * Loads the message templates from MessagesRepository in one request that takes no arguments, and
 * emits the list unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.MessageTemplateEntity
import com.prilelin.client.domain.repositories.MessagesRepository

import io.reactivex.Single

class GetMessagesTemplatesUseCase(
    private val repository: MessagesRepository
) : UseCase {

    operator fun invoke(): Single<List<MessageTemplateEntity>> = repository.getMessagesTemplates()
}
