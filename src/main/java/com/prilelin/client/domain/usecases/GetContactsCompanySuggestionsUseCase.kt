/*
 * Forwards a company search query to the contacts repository and returns its suggested related
 * contacts as a Single list.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetContactsCompanySuggestionsUseCase(
    private val repository: ContactsRepository
) : UseCase {

    operator fun invoke(query: String): Single<List<RelatedContactEntity>> =
        repository.getContactsCompanySuggestions(query)
}
