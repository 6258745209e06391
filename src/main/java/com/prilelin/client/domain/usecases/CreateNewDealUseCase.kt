/*
 * Creates a deal in a chosen pipeline and stage through the new-deal repository. It passes every
 * argument on by name and returns the repository's Single unchanged. Unlike the call, task, event
 * and custom-activity use cases, it schedules no agenda notifications.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.repositories.NewDealRepository
import io.reactivex.Single

class CreateNewDealUseCase(
    private val repository: NewDealRepository,
) : UseCase {

    /**
     * probability and amount arrive as optional strings and are not parsed here. closeDate,
     * pipelineId and stageId are required, while ownerId may be null. fields carries the
     * NewDealPipelineFieldEntity values for the deal.
     */
    operator fun invoke(
        name: String,
        description: String?,
        probability: String?,
        amount: String?,
        closeDate: String,
        privacy: PrivacyEntity,
        ownerId: String?,
        pipelineId: String,
        stageId: String,
        relatedContacts: List<RelatedContactEntity>,
        tags: List<TagEntity>,
        fields: List<NewDealPipelineFieldEntity>,
    ): Single<NewDealEntity> =
        repository.createDeal(
            name = name,
            description = description,
            probability = probability,
            amount = amount,
            closeDate = closeDate,
            privacy = privacy,
            ownerId = ownerId,
            pipelineId = pipelineId,
            stageId = stageId,
            relatedContacts = relatedContacts,
            tags = tags,
            fields = fields
        )
}
