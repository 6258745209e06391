/*
 * Carries one body for both creating and updating a deal, with Gson mapping each property to the
 * snake_case key in its SerializedName annotation.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.common.vendor.gson.SerializeNull
import com.prilelin.client.domain.entities.DealFieldValueEntity
import com.prilelin.client.domain.entities.PrivacyEntity

/**
 * Only ownerId carries SerializeNull; newContacts goes out under the related_external_contacts
 * key, and the three list properties default to empty lists when a caller omits them.
 */
data class CreateUpdateNewDealRequest(
    @SerializedName("fields_values") val fields: Map<String, List<DealFieldValueEntity>>,
    @SerializeNull @SerializedName("owner_id") val ownerId: String?,
    @SerializedName("pipeline_id") val pipelineId: String?,
    @SerializedName("stage_id") val stageId: String?,
    @SerializedName("privacy") val privacy: PrivacyEntity,
    @SerializedName("related_contacts") val relatedContacts: List<NewDealRelatedContactRequest> = listOf(),
    @SerializedName("related_external_contacts") val newContacts: List<NewDealRelatedContactRequest> = listOf(),
    @SerializedName("tags") val tags: List<String> = listOf()
)
