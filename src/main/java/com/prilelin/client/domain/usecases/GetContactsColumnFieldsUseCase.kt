/*
 * Retrieves the contacts column entities from the contacts repository as a Single list, adding no
 * filtering or caching of its own.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactsColumnEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetContactsColumnFieldsUseCase (
    private val repository: ContactsRepository
) : UseCase {

    operator fun invoke(): Single<List<ContactsColumnEntity>> =
        repository.getContactsColumns()
}
