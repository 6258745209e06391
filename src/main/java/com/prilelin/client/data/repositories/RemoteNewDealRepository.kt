/*
 * Implements the deal repository on top of the web API. Reads pass straight through, some
 * unwrapping a single list from the response. Create and both updates first fetch the deal field
 * definitions, then build a map from field id to value list: standard fields found by name are
 * filled from the arguments, then custom field values are merged in by the two private extensions.
 * The map goes into a request body with owner, pipeline, stage, privacy, contacts and tags.
 * Listing calls get their sort and filter strings from the mapper functions.
 */
package com.prilelin.client.data.repositories

import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.entities.ProceedingsData
import com.prilelin.client.data.entities.requests.AttachDealFileEntity
import com.prilelin.client.data.entities.requests.AttachDealFileRequest
import com.prilelin.client.data.entities.requests.CreateUpdateNewDealRequest
import com.prilelin.client.data.entities.requests.LostNewDealRequest
import com.prilelin.client.data.entities.requests.NewDealRelatedContactRequest
import com.prilelin.client.data.entities.requests.UpdateNewDealFieldsRequest
import com.prilelin.client.data.entities.requests.WonNewDealRequest
import com.prilelin.client.data.mappers.mapNewDealsQuery
import com.prilelin.client.data.mappers.toString
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.DataFieldKind
import com.prilelin.client.domain.entities.DealFieldValueEntity
import com.prilelin.client.domain.entities.DirectionType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealFieldsEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealRelatedContactEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.ProceedingsPagingEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.SortType
import com.prilelin.client.domain.entities.StagedNewDealsEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.repositories.NewDealRepository
import io.reactivex.Completable
import io.reactivex.Single

/**
 * Keeps no state besides backend and caches nothing, so each create or update call fetches the
 * field definitions again before sending.
 */
class RemoteNewDealRepository(private val backend: NimbleWebApi) : NewDealRepository {

    override fun getDeal(dealId: String): Single<NewDealEntity> = backend.getNewDeal(dealId)

    override fun deleteDeal(dealId: String): Completable = backend.deleteNewDeal(dealId)

    /**
     * The response wraps the pipelines, and only that list is emitted.
     */
    override fun getPipelines(): Single<List<NewDealPipelineEntity>> =
        backend.getNewDealPipelines().map { it.pipelines }

    override fun getDealFields(): Single<NewDealFieldsEntity> =
        backend.getNewDealFields()

    /**
     * closeDate and a possibly null notes are wrapped into the request body, and the updated deal
     * is returned.
     */
    override fun wonDeal(dealId: String, closeDate: String, notes: String?): Single<NewDealEntity> =
        backend.wonNewDeal(dealId, WonNewDealRequest(closeDate, notes))

    override fun lostDeal(dealId: String, closeDate: String, lostReason: String, notes: String?): Single<NewDealEntity> =
        backend.lostNewDeal(dealId, LostNewDealRequest(closeDate, lostReason, notes))

    /**
     * False when the field's value list is null or empty, when it is an address field whose address
     * is empty, or when it is a company field whose company has neither a name nor a title (both
     * null or blank): such a field is left out of a create or update request.
     */
    private fun NewDealPipelineFieldEntity.hasValueToSend() =
        !value.isNullOrEmpty() && (fieldType.fieldKind != DataFieldKind.ADDRESS || getAddress()?.isEmpty() != true) &&
            (fieldType.fieldKind != DataFieldKind.EMPLOYMENT || getCompany()?.run { companyName.isNullOrBlank() && title.isNullOrBlank() } != true)

    /**
     * Puts [field]'s non-blank values into the request under its id. A value added on a form, or a
     * loaded field's value after its first, is a row of its own whose id is made on the device: it
     * goes in as one more value of the field it was copied from (same group and name), under that
     * field's id.
     */
    private fun MutableMap<String, List<DealFieldValueEntity>>.putFieldValues(field: NewDealPipelineFieldEntity, fields: List<NewDealPipelineFieldEntity>) {
        // For an added field, the last loaded (non-added) field with the same groupId and
        // fieldName gives the id. For example, an added phone row in group g maps to the loaded
        // phone field f1 of g. If there is no such field, the added row's own fieldId is used.
        val fieldId = if (field.isAdded) fields.lastOrNull { !it.isAdded && it.groupId == field.groupId && it.fieldName == field.fieldName }?.fieldId ?: field.fieldId
            else field.fieldId
        // A non-added field starts its entry afresh, while an added field appends to what is
        // already there. Loaded f1 with ["a"] followed by an added row with ["b"] gives f1 → [a,
        // b]. Empty strings are dropped, so ["", "b"] contributes only b.
        this[fieldId] = (if (field.isAdded) this[fieldId].orEmpty() else emptyList()) +
            (field.value?.filter { value -> value.isNotEmpty() }?.map { value -> DealFieldValueEntity(value) } ?: emptyList())
    }

    override fun createDeal(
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
    ): Single<NewDealEntity> = getDealFields()
        .flatMap { dealFields ->
            val requestFields = mutableMapOf<String, List<DealFieldValueEntity>>()
            // Standard fields are matched by fieldName against the definitions. Names not listed
            // here are skipped, and if a definition is missing for a name, that argument is not
            // sent at all.
            for (field in dealFields.standardFields) {
                when (field.fieldName) {
                    "name" -> {
                        requestFields[field.fieldId] = listOf(DealFieldValueEntity(name))
                    }
                    "expected_close_date" -> {
                        requestFields[field.fieldId] = listOf(DealFieldValueEntity(closeDate))
                    }
                    "probability" -> {
                        // In create, a null optional value puts no entry in the map. updateDeal
                        // instead sends an empty list for the same field.
                        if (probability != null) {
                            requestFields[field.fieldId] = listOf(DealFieldValueEntity(probability))
                        }
                    }
                    "amount" -> {
                        if (amount != null) {
                            requestFields[field.fieldId] = listOf(DealFieldValueEntity(amount))
                        }
                    }
                    "description" -> {
                        if (description != null) {
                            requestFields[field.fieldId] = listOf(DealFieldValueEntity(description))
                        }
                    }
                }
            }
            // Custom fields go in after the standard ones, so a custom entry with the same fieldId
            // replaces the standard value.
            fields.filter { it.hasValueToSend() }.forEach {
                requestFields.putFieldValues(it, fields)
            }
            // Contacts are split by id: those with a non-empty id are linked by id, and the rest
            // are sent as new contacts built from their name.
            val newDeal = CreateUpdateNewDealRequest(
                fields = requestFields,
                ownerId = ownerId,
                pipelineId = pipelineId,
                stageId = stageId,
                privacy = if (ownerId != null) privacy else PrivacyEntity(), // default privacy when no owner is set
                relatedContacts = relatedContacts.mapNotNull {
                    // takeUnless turns an empty id into null, so a contact with id "" is dropped
                    // here and picked up by newContacts instead.
                    it.id?.takeUnless(String::isEmpty)?.let { id ->
                        NewDealRelatedContactRequest(
                            id = id
                        )
                    }
                },
                newContacts = relatedContacts.mapNotNull {
                    // This is the exact complement of the test above, so every related contact
                    // lands in exactly one of the two lists.
                    if (it.id.isNullOrEmpty()) {
                        NewDealRelatedContactRequest(
                            contactInfo = it.name
                        )
                    } else null
                },
                tags = tags.mapNotNull { it.tagName }
            )
            // The request is sent only after the field definitions arrive. If getDealFields fails,
            // the Single errors and createNewDeal is never called.
            backend.createNewDeal(newDeal)
        }

    /**
     * Builds the same field map as createDeal, but the rules for empty values, privacy and
     * contacts differ as noted below.
     */
    override fun updateDeal(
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
    ): Single<NewDealEntity> = getDealFields()
        .flatMap { dealFields ->
            val requestFields = mutableMapOf<String, List<DealFieldValueEntity>>()
            for (field in dealFields.standardFields) {
                when (field.fieldName) {
                    "name" -> {
                        requestFields[field.fieldId] = listOf(DealFieldValueEntity(name))
                    }
                    "expected_close_date" -> {
                        // An empty closeDate puts no entry in the map, so the date field is left
                        // out of the request rather than sent blank.
                        closeDate
                            .takeUnless(String::isEmpty)
                            ?.let { requestFields[field.fieldId] = listOf(DealFieldValueEntity(it)) }
                    }
                    "probability" -> {
                        // Here a null value is sent as an empty list under the field id, unlike
                        // createDeal, which omits the field. amount and description below follow
                        // the same rule.
                        requestFields[field.fieldId] = probability?.let { listOf(DealFieldValueEntity(it)) }
                            ?: emptyList()
                    }
                    "amount" -> {
                        requestFields[field.fieldId] = amount?.let { listOf(DealFieldValueEntity(it)) }
                            ?: emptyList()
                    }
                    "description" -> {
                        requestFields[field.fieldId] = description?.let { listOf(DealFieldValueEntity(it)) }
                            ?: emptyList()
                    }
                }
            }
            fields.filter { it.hasValueToSend() }.forEach {
                requestFields.putFieldValues(it, fields)
            }
            // privacy is passed as given even when ownerId is null, unlike createDeal, which
            // switches to a default PrivacyEntity.
            val updateDeal = CreateUpdateNewDealRequest(
                fields = requestFields,
                ownerId = ownerId,
                pipelineId = pipelineId,
                stageId = stageId,
                privacy = privacy,
                relatedContacts = relatedContacts.mapNotNull { relatedContact ->
                    relatedContact.contact?.id
                        ?.takeUnless(String::isEmpty)
                        ?.let { id ->
                            NewDealRelatedContactRequest(
                                id = id,
                                note = relatedContact.note.takeUnless { it.isNullOrEmpty() }
                            )
                        }
                },
                newContacts = relatedContacts.mapNotNull { relatedContact ->
                    if (relatedContact.contact?.id.isNullOrEmpty()) {
                        // contactInfo comes from the entity's own contactInfo, then the contact's
                        // name, and finally an empty string when both are null.
                        NewDealRelatedContactRequest(
                            contactInfo = relatedContact.contactInfo ?: relatedContact.contact?.name ?: "",
                            note = relatedContact.note.takeUnless { it.isNullOrEmpty() }
                        )
                    } else null
                },
                tags = tags.mapNotNull { it.tagName }
            )
            // As with create, the update is sent only once the field definitions have been fetched
            // successfully.
            backend.updateNewDeal(dealId, updateDeal)
        }

    /**
     * Sends only the amount field, leaving the deal's other fields out of the request body.
     */
    override fun updateDeal(dealId: String, amount: String?): Single<NewDealEntity> =
        getDealFields()
            .flatMap { dealFields ->
                val requestFields = mutableMapOf<String, List<DealFieldValueEntity>>()
                // A null amount sends an empty list under the amount field id. If the definitions
                // have no standard field named "amount", the map stays empty and the request is
                // still sent.
                dealFields.standardFields.firstOrNull { it.fieldName == "amount" }
                    ?.let { amountField ->
                        requestFields[amountField.fieldId] =
                            amount?.let { listOf(DealFieldValueEntity(it)) } ?: emptyList()
                    }
                // Uses the narrower fields-only request type instead of
                // CreateUpdateNewDealRequest, so no owner, stage, privacy, contacts or tags go
                // with it.
                val updateDealFields = UpdateNewDealFieldsRequest(fields = requestFields)
                backend.updateNewDeal(dealId, updateDealFields)
            }

    /**
     * The sort string is derived from sortType and pipelineId by the mapper. The query is built
     * from assignedTo and tags only, since pipelineId travels as its own parameter. Only the
     * stages list of the response is emitted.
     */
    override fun getStagedDeals(
        pipelineId: String,
        page: Int,
        perPage: Int,
        limit: Int,
        sortType: String,
        assignedTo: List<String>?,
        tags: List<String>,
        stuck: Boolean
    ): Single<List<StagedNewDealsEntity>> = backend.getStagedNewDeals(
        pipelineId = pipelineId,
        page = page,
        perPage = perPage,
        limit = limit,
        sort = SortType.of(sortType).toString(pipelineId),
        query = mapNewDealsQuery(
            assignedTo = assignedTo,
            tags = tags
        ),
        stuck = stuck
    ).map { it.stages }

    /**
     * Unlike getStagedDeals, pipelineId and stageId go into the query string itself, along with
     * assignedTo and tags. Only the resources list is emitted.
     */
    override fun getDeals(
        pipelineId: String,
        stageId: String,
        page: Int,
        perPage: Int,
        limit: Int,
        sortType: String,
        assignedTo: List<String>?,
        tags: List<String>
    ): Single<List<NewDealEntity>> = backend.getNewDeals(
        page = page,
        perPage = perPage,
        limit = limit,
        sort = SortType.of(sortType).toString(pipelineId),
        query = mapNewDealsQuery(assignedTo, tags, pipelineId, stageId)
    ).map { it.resources }

    /**
     * Emits only the activities list, at most limit items as requested from the API.
     */
    override fun getDealOverdueActivities(dealId: String, limit: Int): Single<List<ActivityEntity>> =
        backend.getNewDealOverdueActivities(dealId, limit)
            .map { it.activities }

    /**
     * Activity types are joined with commas before sending; for example, ["call", "email"] becomes
     * "call,email".
     */
    override fun getDealOverdueActivities(
        dealId: String,
        limit: Int,
        activityTypes: List<String>
    ): Single<List<ActivityEntity>> =
        backend.getNewDealOverdueActivities(dealId, limit, activityTypes.joinToString(","))
            .map { it.activities }

    /**
     * All filters and the paging values nextId and nextTimestamp are bundled into one
     * ProceedingsData. The paging entity from the API is returned unchanged.
     */
    override fun getDealProceedings(
        dealId: String,
        limit: Int,
        activityTypes: List<String>,
        directionType: DirectionType?,
        completed: Boolean?,
        nextId: String?,
        nextTimestamp: String?
    ): Single<ProceedingsPagingEntity> = backend.getNewDealProceedings(
        dealId = dealId,
        data = ProceedingsData(
            limit = limit,
            activityTypes = activityTypes,
            directionType = directionType,
            completed = completed,
            nextId = nextId,
            nextTimestamp = nextTimestamp
        )
    )

    /**
     * The uploaded data's id is wrapped as metadata of the attach request, and completion carries
     * no result.
     */
    override fun attachNewDealFile(dealId: String, dataId: String): Completable =
        backend.attachNewDealFile(dealId, AttachDealFileRequest(metadata = AttachDealFileEntity(dataId)))

    /**
     * Passes straight through and emits the deal as returned by the API.
     */
    override fun undoDeal(dealId: String): Single<NewDealEntity> =
        backend.undoNewDeal(dealId)

}
