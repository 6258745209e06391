/*
 * Fetches one contact by id from ContactsRepository and emits the ContactEntity unchanged, with no
 * caching here.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Single

class GetContactUseCase(private val repository: ContactsRepository) : UseCase {

    operator fun invoke(contactId: String): Single<ContactEntity> = repository.getContact(contactId)
}
