package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetCompanyContactsUseCase(
    private val repository: ContactsRepository
) : UseCase {

    /**
     * The people who work at the company with this name, one page at a time.
     */
    operator fun invoke(companyName: String, page: Int, perPage: Int): Single<List<ContactEntity>> =
        repository.getCompanyContacts(companyName, page, perPage)
}
