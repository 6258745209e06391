/*
 * Loads the contact field definitions from ContactsRepository in a single request that takes no
 * arguments, and emits the repository's list unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactTabEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetContactsFieldsUseCase(
    private val repository: ContactsRepository
) : UseCase {

    /**
     * The contact field definitions, grouped by tab.
     */
    operator fun invoke(): Single<List<ContactTabEntity>> = repository.getContactsFields()
}
