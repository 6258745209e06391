/*
 * Hands a contact id and message content to the messages repository, which returns the content
 * merged as a template for that contact.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.MessageContentEntity
import com.prilelin.client.domain.repositories.MessagesRepository

import io.reactivex.Single

class MergeMessagesTemplateUseCase(
    private val repository: MessagesRepository
) : UseCase {
    operator fun invoke(contactId: String, content: MessageContentEntity): Single<MessageContentEntity> {
        return repository.mergeMessagesTemplate(contactId, content)
    }
}
