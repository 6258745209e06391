/*
 * Sends a new e-mail through MessagesRepository; the Completable reports only success or failure,
 * with no result.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.AttachmentEntity
import com.prilelin.client.domain.entities.MessagesAccountEntity
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.repositories.MessagesRepository

import io.reactivex.Completable

class CreateMessageUseCase(
    private val repository: MessagesRepository
) : UseCase {

    /**
     * Arguments go to createMessage by position in this order, with recipients after cc and bcc,
     * so reordering either parameter list would silently swap same-typed lists.
     */
    operator fun invoke(
        subject: String,
        body: String,
        sender: MessagesAccountEntity,
        cc: List<ParticipantEntity>,
        bcc: List<ParticipantEntity>,
        recipients: List<ParticipantEntity>,
        attachments: List<AttachmentEntity>,
        trackingEnabled: Boolean
    ): Completable =
        repository.createMessage(subject, body, sender, cc, bcc, recipients, attachments, trackingEnabled)
}
