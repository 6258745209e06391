/*
 * Defines deals: paged listing and search, pipelines, and creating, updating, fetching and
 * deleting deals. It also covers status changes such as active, won and lost, reason changes, and
 * deals grouped by stage or filtered by pipeline, assignee, status and stage. Results come as an
 * RxJava Single, and actions with no payload come as a Completable.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DealStageEntity
import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.StagedDealsEntity
import com.prilelin.client.domain.entities.UserEntity

import io.reactivex.Completable
import io.reactivex.Single

interface DealsRepository {
    /**
     * Both listing calls page by page number and perPage size, and searchDeals adds a query
     * string.
     */
    fun getDeals(page: Int, perPage: Int): Single<List<DealEntity>>

    fun searchDeals(query: String, page: Int, perPage: Int): Single<List<DealEntity>>

    fun getPipelines(): Single<List<PipelineEntity>>

    /**
     * Apart from the related contacts list, only name, privacy and probability are non-null.
     * probability is a plain Int whose range the type does not enforce, and amount and closeDate
     * are strings.
     */
    fun createDeal(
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
        relatedContacts: List<RelatedContactEntity>
    ): Single<DealEntity>

    /**
     * Takes the same parameters as createDeal, with dealId first.
     */
    fun updateDeal(
        dealId: String,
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
        relatedContacts: List<RelatedContactEntity>
    ): Single<DealEntity>

    fun getDeal(dealId: String): Single<DealEntity>

    fun deleteDeal(dealId: String): Completable

    fun activeDeal(dealId: String): Single<DealEntity>

    fun changeDealReason(dealId: String, reason: String): Completable

    /**
     * assignedTo and status are single strings here, not user entities, and the result is a list
     * of StagedDealsEntity.
     */
    fun getStagedDeals(
        pipelineId: String,
        assignedTo: String,
        status: String,
        page: Int,
        perPage: Int
    ): Single<List<StagedDealsEntity>>

    /**
     * wonDeal and lostDeal take a nullable date and emit the updated deal. changeDealStatus
     * instead takes a status string and a nullable amount.
     */
    fun wonDeal(dealId: String, date: String?): Single<DealEntity>

    fun lostDeal(dealId: String, date: String?): Single<DealEntity>

    fun changeDealStatus(dealId: String, amount: String?, status: String): Single<DealEntity>

    /**
     * Adds stageId to the getStagedDeals filters and emits plain DealEntity values.
     */
    fun getFilteredDeals(
        pipelineId: String,
        assignedTo: String,
        status: String,
        stageId: String,
        page: Int,
        perPage: Int
    ): Single<List<DealEntity>>
}
