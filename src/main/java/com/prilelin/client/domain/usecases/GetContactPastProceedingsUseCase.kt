/*
 * Fetches one page of a contact's past proceedings by calling the contacts repository's
 * proceedings query with the direction fixed to Past.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.DirectionType
import com.prilelin.client.domain.entities.ProceedingsPagingEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

data class GetContactPastProceedingsUseCase(
    private val repository: ContactsRepository
) : UseCase {

    /**
     * nextId and nextTimestamp default to null and pass through untouched along with limit and the
     * type filter; an empty type list is sent as it is.
     */
    operator fun invoke(
        contactId: String,
        limit: Int,
        activityTypes: List<String> = listOf(),
        nextId: String? = null,
        nextTimestamp: String? = null,
    ): Single<ProceedingsPagingEntity> =
        repository
            .getContactProceedings(
                contactId,
                limit,
                activityTypes,
                directionType = DirectionType.Past,
                nextId = nextId,
                nextTimestamp = nextTimestamp
            )
}
