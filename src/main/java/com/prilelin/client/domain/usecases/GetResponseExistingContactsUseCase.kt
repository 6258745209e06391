/*
 * Looks up existing contacts that match a response's email and name under the given match rule.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactsMatchRuleType
import com.prilelin.client.domain.entities.SortType
import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Single

class GetResponseExistingContactsUseCase constructor(
    private val repository: ContactsRepository
) : UseCase {

    /**
     * Only the first page is requested, with 100 contacts per page and sorted by name ascending.
     * This caps how many matches one request can ask for.
     */
    operator fun invoke(matchRule: ContactsMatchRuleType, email: String?, firstName: String?,
                        lastName: String?): Single<List<ContactEntity>> =
        repository.getResponseExistingContacts(matchRule, email, firstName, lastName,
                page = 1, perPage = 100, sortType = SortType.NameAsc)
}
