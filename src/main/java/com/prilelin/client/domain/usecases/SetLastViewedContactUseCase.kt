/*
 * Records a contact as the last one viewed, by id, through ContactsRepository; the Completable
 * carries no result.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Completable

class SetLastViewedContactUseCase(private val repository: ContactsRepository) : UseCase {

    operator fun invoke(contactId: String): Completable = repository.setLastViewedContact(contactId)
}
