/*
 * Fetches workflow leads for a pipeline from the contacts repository. Paging, limit, sort order,
 * assignee and tag entities, and the stuck flag are passed through unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.SortType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.repositories.ContactsRepository

class GetWorkflowLeadsUseCase(private val repository: ContactsRepository) : UseCase {
    /**
     * Here assignees and tags are non-null entity lists, unlike the string lists used for staged
     * new deals.
     */
    operator fun invoke(
        pipelineId: String,
        page: Int,
        perPage: Int,
        limit: Int,
        sortType: SortType,
        assignedTo: List<UserEntity>,
        tags: List<TagEntity>,
        stuck: Boolean
    ) = repository.getWorkflowLeads(
        pipelineId, page, perPage, limit,
        sortType, assignedTo, tags, stuck
    )
}
