/*
 * Gets related-contact suggestions for a query from the contacts repository; the requireEmail and
 * fullContact flags both default to false and are forwarded as given.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetContactsSuggestionsUseCase(
    private val repository: ContactsRepository
) : UseCase {

    operator fun invoke(
        query: String,
        requireEmail: Boolean = false,
        fullContact: Boolean = false
    ): Single<List<RelatedContactEntity>> =
        repository.getContactsSuggestions(query, requireEmail, fullContact)
}
