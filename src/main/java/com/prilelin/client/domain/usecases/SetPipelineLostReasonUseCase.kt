/*
 * Records a lost reason and notes for a contact's pipeline stage by forwarding to the contacts
 * repository, which returns a Completable.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Completable

class SetPipelineLostReasonUseCase(private val repository: ContactsRepository) : UseCase {

    operator fun invoke(
        contactId: String,
        stageId: String,
        notes: String
    ): Completable {
        return repository.setPipelineLostReason(contactId, stageId, notes)
    }
}
