package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactsFilterEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetContactsUseCase(
    private val repository: ContactsRepository
) : UseCase {

    /**
     * One page of the contacts that match the filter and the search text.
     */
    operator fun invoke(
        filter: ContactsFilterEntity,
        searchQuery: String,
        page: Int,
        perPage: Int
    ): Single<List<ContactEntity>> = repository.getContacts(filter, searchQuery, page, perPage)
}
