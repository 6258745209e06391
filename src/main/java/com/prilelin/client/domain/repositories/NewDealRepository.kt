/*
 * Declares the asynchronous operations on deals in pipelines. Reads cover pipelines, staged and
 * per-stage deal lists, proceedings, overdue activities and field definitions. Writes cover
 * creating, updating, marking as won or lost, undoing and deleting single deals, plus attaching a
 * file. Every method returns an RxJava Single or Completable, so results and failures reach the
 * caller through the subscriber rather than as a return value or a thrown exception.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.DirectionType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealFieldsEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealRelatedContactEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.ProceedingsPagingEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.StagedNewDealsEntity
import com.prilelin.client.domain.entities.TagEntity
import io.reactivex.Completable
import io.reactivex.Single

interface NewDealRepository {

    fun getPipelines(): Single<List<NewDealPipelineEntity>>

    /**
     * Unlike getDeals, this takes no stageId and adds the stuck flag, and it emits
     * StagedNewDealsEntity items rather than plain deals. assignedTo may be null while tags may
     * not, so callers must always pass a list, even an empty one.
     */
    fun getStagedDeals(
        pipelineId: String,
        page: Int,
        perPage: Int,
        limit: Int,
        sortType: String,
        assignedTo: List<String>?,
        tags: List<String>,
        stuck: Boolean
    ): Single<List<StagedNewDealsEntity>>

    fun getDeals(
        pipelineId: String,
        stageId: String,
        page: Int,
        perPage: Int,
        limit: Int,
        sortType: String,
        assignedTo: List<String>?,
        tags: List<String>
    ): Single<List<NewDealEntity>>

    /**
     * direction, completed, nextId and nextTimestamp default to null, so a call can pass just
     * dealId, limit and activityTypes. Defaults declared on an interface apply to every
     * implementation, and Kotlin forbids overriding functions from redeclaring them.
     */
    fun getDealProceedings(
        dealId: String,
        limit: Int,
        activityTypes: List<String>,
        direction: DirectionType? = null,
        completed: Boolean? = null,
        nextId: String? = null,
        nextTimestamp: String? = null
    ): Single<ProceedingsPagingEntity>

    /**
     * There are two overloads, this one and one without activityTypes. Kotlin picks between them
     * by argument count, and the shorter form leaves the activity types to the implementation.
     */
    fun getDealOverdueActivities(
        dealId: String,
        limit: Int,
        activityTypes: List<String>
    ): Single<List<ActivityEntity>>

    fun getDealOverdueActivities(
        dealId: String,
        limit: Int
    ): Single<List<ActivityEntity>>

    fun getDealFields(): Single<NewDealFieldsEntity>

    fun attachNewDealFile(dealId: String, dataId: String): Completable

    /**
     * stageId is required here but nullable in the full updateDeal. Related contacts are
     * RelatedContactEntity here but NewDealRelatedContactEntity there, so lists cannot be passed
     * from one call to the other unchanged.
     */
    fun createDeal(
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
        fields: List<NewDealPipelineFieldEntity>
    ): Single<NewDealEntity>

    /**
     * This overload changes only the amount, which may be null. The overload below carries every
     * editable field. Both emit a NewDealEntity.
     */
    fun updateDeal(
        dealId: String,
        amount: String?
    ): Single<NewDealEntity>

    fun updateDeal(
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
        fields: List<NewDealPipelineFieldEntity>
    ): Single<NewDealEntity>

    /**
     * wonDeal and lostDeal both require a closeDate, and notes are optional in both. Only lostDeal
     * requires a lostReason.
     */
    fun wonDeal(dealId: String, closeDate: String, notes: String?): Single<NewDealEntity>

    fun lostDeal(dealId: String, closeDate: String, lostReason: String, notes: String?): Single<NewDealEntity>

    fun undoDeal(dealId: String): Single<NewDealEntity>

    /**
     * Emits no deal, only completion or an error.
     */
    fun deleteDeal(dealId: String): Completable

    fun getDeal(dealId: String): Single<NewDealEntity>
}
