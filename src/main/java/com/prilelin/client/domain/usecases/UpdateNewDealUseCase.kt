/*
 * Updates a new deal by forwarding every field to the new deal repository and returning its Single
 * of the updated deal. It adds no checks or conversions of its own, so probability, amount and
 * closeDate reach the repository as the strings the caller gave.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealRelatedContactEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.repositories.NewDealRepository

import io.reactivex.Single

class UpdateNewDealUseCase(
    private val repository: NewDealRepository
) : UseCase {

    /**
     * Arguments are passed by name, so the order in this signature need not match updateDeal's
     * parameter order. fields defaults to an empty list, so a caller that omits it sends an empty
     * list. Nullable values such as ownerId or stageId are forwarded as null.
     */
    operator fun invoke(
        dealId: String,
        name: String,
        description: String?,
        probability: String?,
        amount: String?,
        closeDate: String,
        privacy: PrivacyEntity,
        ownerId: String?,
        pipelineId: String,
        stageId: String?,
        relatedContacts: List<NewDealRelatedContactEntity>,
        tags: List<TagEntity>,
        fields: List<NewDealPipelineFieldEntity> = emptyList()
    ): Single<NewDealEntity> =
        repository.updateDeal(
            dealId = dealId,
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
