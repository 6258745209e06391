package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Completable

/**
 * A null owner id leaves the contact unassigned.
 */
class UpdateContactOwnerUseCase(private val repository: ContactsRepository) : UseCase {

    operator fun invoke(contactId: String, ownerId: String?): Completable = repository.updateContactOwner(contactId, ownerId)
}
