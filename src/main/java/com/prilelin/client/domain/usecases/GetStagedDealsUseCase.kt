/*
 * Forwards a paged request for a pipeline's staged deals, filtered by assignee and status strings,
 * to the deals repository without changing any argument.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.DealsRepository

class GetStagedDealsUseCase(private val repository: DealsRepository) : UseCase {
    operator fun invoke(
        pipelineId: String,
        assignedTo: String,
        status: String,
        page: Int,
        perPage: Int
    ) = repository.getStagedDeals(pipelineId, assignedTo, status, page, perPage)
}
