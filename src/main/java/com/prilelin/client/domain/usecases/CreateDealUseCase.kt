/*
 * Creates a deal through DealsRepository and emits the DealEntity the repository returns; the use
 * case forwards its arguments by name and adds no defaults, checks or conversions.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DealStageEntity
import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.repositories.DealsRepository
import io.reactivex.Single

class CreateDealUseCase(
    private val repository: DealsRepository,
) : UseCase {

    /**
     * Nullable arguments reach the repository as null rather than being filled in, and amount
     * stays a String. Two names change on the way: privacyType becomes privacy and
     * expectedCloseDate becomes closeDate, so renaming either side must keep that mapping.
     */
    operator fun invoke(
        name: String,
        privacyType: PrivacyType,
        primaryContact: RelatedContactEntity?,
        assignedTo: UserEntity?,
        pipeline: PipelineEntity?,
        stage: DealStageEntity?,
        description: String?,
        probability: Int,
        amount: String?,
        expectedCloseDate: String?,
        relatedContacts: List<RelatedContactEntity>,
    ): Single<DealEntity> =
        repository.createDeal(
            name = name,
            privacy = privacyType,
            primaryContact = primaryContact,
            assignedTo = assignedTo,
            pipeline = pipeline,
            stage = stage,
            description = description,
            probability = probability,
            amount = amount,
            closeDate = expectedCloseDate,
            relatedContacts = relatedContacts
        )
}
