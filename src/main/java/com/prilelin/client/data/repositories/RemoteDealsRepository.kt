/*
 * Maps deal operations onto the web API. Create and update reduce domain entities to ids, and list
 * queries unwrap the response wrappers into plain lists. Status-filtered queries turn a Stuck
 * status into a separate isStuck flag instead of a status value. Won, lost, reason and status
 * changes wrap their arguments into small request bodies. The class holds only the backend
 * reference and sets no scheduler.
 */
package com.prilelin.client.data.repositories

import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.entities.StagedDealsResponse
import com.prilelin.client.data.entities.requests.ChangeDealReasonRequest
import com.prilelin.client.data.entities.requests.ChangeDealStatusRequest
import com.prilelin.client.data.entities.requests.CreateDealRequest
import com.prilelin.client.data.entities.requests.UpdateDealRequest
import com.prilelin.client.data.entities.requests.WonLostDealRequest
import com.prilelin.client.data.entities.responses.PipelinesResponse
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DealStageEntity
import com.prilelin.client.domain.entities.DealStatusType
import com.prilelin.client.domain.entities.DealsEntity
import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.StagedDealsEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.repositories.DealsRepository

import io.reactivex.Completable
import io.reactivex.Single

class RemoteDealsRepository(private val backend: NimbleWebApi) : DealsRepository {

    override fun createDeal(name: String,
                            privacy: PrivacyType,
                            primaryContact: RelatedContactEntity?,
                            assignedTo: UserEntity?,
                            pipeline: PipelineEntity?,
                            stage: DealStageEntity?,
                            description: String?,
                            probability: Int,
                            amount: String?,
                            closeDate: String?,
                            relatedContacts: List<RelatedContactEntity>): Single<DealEntity> {
        // Each nullable entity becomes a null id when it is absent. Related contacts without an id
        // are silently dropped. Probability, amount and closeDate are passed through unchanged,
        // with closeDate sent as expectedClose.
        val request = CreateDealRequest(
                amount = amount,
                name = name,
                privacy = privacy,
                probability = probability,
                description = description,
                expectedClose = closeDate,
                ownerId = assignedTo?.userId,
                pipelineId = pipeline?.pipelineId,
                stageId = stage?.id,
                primaryContact = primaryContact?.id,
                relatedContacts = relatedContacts.mapNotNull { it.id }
        )

        return backend.createDeal(request)
    }

    override fun updateDeal(dealId: String,
                            name: String,
                            privacy: PrivacyType,
                            primaryContact: RelatedContactEntity?,
                            assignedTo: UserEntity?,
                            pipeline: PipelineEntity?,
                            stage: DealStageEntity?,
                            description: String?,
                            probability: Int,
                            amount: String?,
                            closeDate: String?,
                            relatedContacts: List<RelatedContactEntity>): Single<DealEntity> {
        // Uses the same field mapping as createDeal, plus the deal id. Keep the two mappings in
        // step when either one changes.
        val request = UpdateDealRequest(
                id = dealId,
                amount = amount,
                name = name,
                privacy = privacy,
                probability = probability,
                description = description,
                expectedClose = closeDate,
                ownerId = assignedTo?.userId,
                pipelineId = pipeline?.pipelineId,
                stageId = stage?.id,
                primaryContact = primaryContact?.id,
                relatedContacts = relatedContacts.mapNotNull { it.id }
        )

        // dealId goes both into the path and into the request body's id.
        return backend.updateDeal(dealId, request)
    }

    override fun getDeal(dealId: String): Single<DealEntity> {
        return backend.getDeal(dealId)
    }

    override fun deleteDeal(dealId: String): Completable {
        return backend.deleteDeal(dealId)
    }

    override fun getDeals(page: Int, perPage: Int): Single<List<DealEntity>> {
        // page and perPage are forwarded unchanged, and the DealsEntity wrapper is unwrapped to
        // its deals list.
        return backend.getDeals(page, perPage).map(DealsEntity::deals)
    }

    override fun getFilteredDeals(
        pipelineId: String,
        assignedTo: String,
        status: String,
        stageId: String,
        page: Int,
        perPage: Int
    ): Single<List<DealEntity>> {
        // The status string is parsed only to decide how to send it. The original string, not the
        // parsed value, is what goes to the backend.
        val dealStatus = DealStatusType.fromString(status)
        // If status parses to Stuck, the request carries a null status and isStuck = true. Any
        // other status is sent as given with isStuck = false, so Stuck is never sent as a status
        // value.
        return backend
            .getDeals(
                pipelineId = pipelineId,
                assignedTo = assignedTo,
                status = if (dealStatus != DealStatusType.Stuck) status else null,
                isStuck = dealStatus == DealStatusType.Stuck,
                stageId = stageId,
                page = page,
                perPage = perPage
            )
            .map(DealsEntity::deals)
    }

    override fun getStagedDeals(
        pipelineId: String,
        assignedTo: String,
        status: String,
        page: Int,
        perPage: Int
    ): Single<List<StagedDealsEntity>> {
        // Applies the same Stuck-to-isStuck translation as getFilteredDeals, but with no stageId.
        // Results are unwrapped from StagedDealsResponse.staged.
        val dealStatus = DealStatusType.fromString(status)
        return backend
            .getStagedDeals(
                pipelineId = pipelineId,
                assignedTo = assignedTo,
                status = if (dealStatus != DealStatusType.Stuck) status else null,
                isStuck = dealStatus == DealStatusType.Stuck,
                page = page,
                perPage = perPage
            )
            .map(StagedDealsResponse::staged)
    }

    override fun searchDeals(query: String, page: Int, perPage: Int): Single<List<DealEntity>> {
        // Search results arrive under resources, which is unwrapped to a plain list of deals.
        return backend
            .searchDeals(query, page, perPage)
            .map { it.resources }
    }

    /**
     * The PipelinesResponse wrapper is reduced to its pipelines list.
     */
    override fun getPipelines(): Single<List<PipelineEntity>> {
        return backend.getPipelines().map(PipelinesResponse::pipelines)
    }

    /**
     * The request takes a list of deal ids, so the single id is wrapped in a one-element list. The
     * reason text fills both note and notePreview.
     */
    override fun changeDealReason(dealId: String, reason: String): Completable {
        return backend.changeDealReason(
                ChangeDealReasonRequest(
                dealsIds = listOf(dealId),
                note = reason,
                notePreview = reason
        ))
    }

    /**
     * A null date is sent as a null closeDate in the request body.
     */
    override fun wonDeal(dealId: String, date: String?): Single<DealEntity> {
        return backend.wonDeal(
                dealId,
                WonLostDealRequest(closeDate = date))
    }

    /**
     * Uses the same WonLostDealRequest body as wonDeal. Only the backend endpoint differs.
     */
    override fun lostDeal(dealId: String, date: String?): Single<DealEntity> {
        return backend.lostDeal(
                dealId,
                WonLostDealRequest(closeDate = date))
    }

    /**
     * Reactivating a deal sends only its id, with no request body.
     */
    override fun activeDeal(dealId: String): Single<DealEntity> {
        return backend.activeDeal(dealId)
    }

    /**
     * The status argument is sent as status. A null or empty amount is sent as a null value.
     * dealId goes in both the path and the body id.
     */
    override fun changeDealStatus(dealId: String, amount: String?, status: String): Single<DealEntity> {
        return backend.changeDealStatus(
                dealId,
                ChangeDealStatusRequest(
                id = dealId,
                status = status,
                amount = if (amount.isNullOrEmpty()) null else amount
        ))
    }

}
