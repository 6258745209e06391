/*
 * Replaces a contact's pipeline stages with the given stage ids through the repository and emits
 * the updated contact.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Single

class UpdateContactPipelinesUseCase(private val repository: ContactsRepository) : UseCase {

    operator fun invoke(contactId: String, stageIds: List<String>): Single<ContactEntity> =
        repository.updateContactPipelines(contactId, stageIds)
}
