/*
 * Fetches several contacts in one request by passing the whole list of ids to ContactsRepository;
 * the emitted list comes back unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetContactsByIdsUseCase(
    private val repository: ContactsRepository
) : UseCase {

    operator fun invoke(contactIds: List<String>): Single<List<ContactEntity>> =
        repository.getContactsByIds(contactIds)
}
