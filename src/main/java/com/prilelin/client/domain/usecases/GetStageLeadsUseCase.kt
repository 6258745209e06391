/*
 * Fetches one page of leads for a single stage of a pipeline. Paging, sort order, and the assignee
 * and tag filters go to the contacts repository unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.SortType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.repositories.ContactsRepository

class GetStageLeadsUseCase(private val repository: ContactsRepository) : UseCase {
    /**
     * No check is made here on page or perPage.
     */
    operator fun invoke(
        pipelineId: String,
        stageId: String,
        page: Int,
        perPage: Int,
        sortType: SortType,
        assignedTo: List<UserEntity>,
        tags: List<TagEntity>
    ) = repository.getStageLeads(pipelineId, stageId, page, perPage, sortType, assignedTo, tags)
}
