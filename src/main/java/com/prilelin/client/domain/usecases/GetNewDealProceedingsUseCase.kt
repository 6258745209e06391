/*
 * Fetches one page of a deal's proceedings, given as a ProceedingsPagingEntity, in the requested
 * direction and with optional filters.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.DirectionType
import com.prilelin.client.domain.entities.ProceedingsPagingEntity
import com.prilelin.client.domain.repositories.NewDealRepository
import io.reactivex.Single

class GetNewDealProceedingsUseCase constructor(
    private val repository: NewDealRepository
) : UseCase {

    /**
     * The repository takes activityTypes before directionType, so the arguments are reordered
     * here. completed, nextId and nextTimestamp default to null and pass through unchanged.
     */
    operator fun invoke(dealId: String, limit: Int, directionType: DirectionType, activityTypes: List<String> = emptyList(),
               completed: Boolean? = null, nextId: String? = null, nextTimestamp: String? = null): Single<ProceedingsPagingEntity> = repository.getDealProceedings(
            dealId, limit, activityTypes, directionType, completed, nextId, nextTimestamp
    )
}
