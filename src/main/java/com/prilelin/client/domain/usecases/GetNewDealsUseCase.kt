/*
 * Fetches a list of deals for one pipeline stage with paging, sorting, assignee and tag filters.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.repositories.NewDealRepository
import io.reactivex.Single

class GetNewDealsUseCase constructor(
    private val repository: NewDealRepository
) : UseCase {

    /**
     * All eight arguments are forwarded in the same order. assignedTo may be null, while tags must
     * be a list.
     */
    operator fun invoke(pipelineId: String, stageId: String, page: Int, perPage: Int, limit: Int, sortType: String,
               assignedTo: List<String>?, tags: List<String>): Single<List<NewDealEntity>> =
        repository.getDeals(pipelineId, stageId, page, perPage, limit, sortType, assignedTo, tags)
}
