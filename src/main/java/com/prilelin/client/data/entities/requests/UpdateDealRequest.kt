/*
 * Gathers the values of a deal update into one request, with multi-word properties sent under
 * snake_case JSON keys via Gson.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.PrivacyType

/**
 * Only description and relatedContacts have defaults; every other property, nullable or not, must
 * be passed explicitly.
 */
data class UpdateDealRequest(
    val id: String,
    val amount: String?,
    val name: String,
    val privacy: PrivacyType,
    val probability: Int,
    val description: String? = null,
    @SerializedName("expected_close")
    val expectedClose: String?,
    @SerializedName("owner_id")
    val ownerId: String?,
    @SerializedName("pipeline_id")
    val pipelineId: String?,
    @SerializedName("stage_id")
    val stageId: String?,
    @SerializedName("primary_contact")
    val primaryContact: String?,
    @SerializedName("related_contacts")
    val relatedContacts: List<String> = emptyList()
)
