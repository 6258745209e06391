/*
 * Fetches one page of a contact's pending proceedings through the same contacts-repository query
 * as the past variant, with the direction fixed to Pending.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.DirectionType
import com.prilelin.client.domain.entities.ProceedingsPagingEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetContactPendingProceedingsUseCase(
    private val repository: ContactsRepository
) : UseCase {

    /**
     * The cursor values nextId and nextTimestamp default to null and, like limit and the activity
     * types, reach the repository unchanged.
     */
    operator fun invoke(
        contactId: String,
        limit: Int,
        activityTypes: List<String> = listOf(),
        nextId: String? = null,
        nextTimestamp: String? = null
    ): Single<ProceedingsPagingEntity> =
        repository.getContactProceedings(
            contactId,
            limit,
            activityTypes,
            directionType = DirectionType.Pending,
            nextId = nextId,
            nextTimestamp = nextTimestamp
        )
}
