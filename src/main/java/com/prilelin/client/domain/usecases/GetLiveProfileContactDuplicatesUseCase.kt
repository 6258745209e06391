/*
 * Finds existing contacts that duplicate a social profile. The link is first resolved to a
 * freetext query, and that query's recordType and fields feed the duplicate search. flatMap starts
 * the search only after the lookup succeeds.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Single

class GetLiveProfileContactDuplicatesUseCase(private val repository: ContactsRepository) : UseCase {

    operator fun invoke(socialProfileLink: String): Single<List<ContactEntity>> {
        return repository.getLiveProfileFreetext(socialProfileLink).flatMap { freetextQuery ->
            repository.findContactDuplicates(freetextQuery.query.recordType, freetextQuery.query.fields)
        }
    }

}
