/*
 * Loads one page of deals matching pipeline, assignee, status and stage. All six arguments are
 * forwarded unchanged, with page and perPage controlling paging.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.repositories.DealsRepository
import io.reactivex.Single

class GetFilteredDealsUseCase(private val repository: DealsRepository): UseCase {

    operator fun invoke(pipelineId: String, assignedTo: String, status: String, stageId: String, page: Int, perPage: Int): Single<List<DealEntity>> {
        return repository.getFilteredDeals(pipelineId, assignedTo, status, stageId,  page, perPage)
    }

}
