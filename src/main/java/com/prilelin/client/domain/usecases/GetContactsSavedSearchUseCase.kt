/*
 * Loads the user's saved contact searches from ContactsRepository in one request that takes no
 * arguments, with no filtering here.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactsSearchEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetContactsSavedSearchUseCase(
    private val repository: ContactsRepository
) : UseCase {

    operator fun invoke(): Single<List<ContactsSearchEntity>> = repository.getContactsSavedSearches()
}
