/*
 * Requests a page of staged new deals for a pipeline from the new-deal repository. Paging, limit,
 * sort, assignee, tag and stuck filters are passed through unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.StagedNewDealsEntity
import com.prilelin.client.domain.repositories.NewDealRepository

import io.reactivex.Single

class GetStagedNewDealsUseCase(private val repository: NewDealRepository) : UseCase {
    operator fun invoke(
        pipelineId: String,
        page: Int,
        perPage: Int,
        limit: Int,
        sortType: String,
        assignedTo: List<String>?,
        tags: List<String>,
        stuck: Boolean
    ): Single<List<StagedNewDealsEntity>> {
        // assignedTo may be null while tags must be a list, possibly empty; both reach the
        // repository as given.
        return repository.getStagedDeals(
            pipelineId, page, perPage, limit,
            sortType, assignedTo, tags, stuck
        )
    }
}
