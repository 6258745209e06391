/*
 * Forwards a query to the contacts repository's email suggestion lookup and returns the matching
 * related contacts unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetContactsEmailsSuggestionsUseCase(
    private val repository: ContactsRepository
) : UseCase {
    operator fun invoke(query: String): Single<List<RelatedContactEntity>> =
        repository.getContactsEmailsSuggestions(query)
}
