/*
 * Holds the fields for creating a deal as a Gson-serialized body, where @SerializedName maps
 * properties to snake_case keys such as owner_id.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.PrivacyType

/**
 * Only description and relatedContacts have defaults, so every other argument must be passed, even
 * when it is null.
 */
data class CreateDealRequest(
    val amount: String?,
    val name: String,
    val privacy: PrivacyType,
    val probability: Int,
    val description: String? = null,
    @SerializedName("expected_close") val expectedClose: String?,
    @SerializedName("owner_id") val ownerId: String?,
    @SerializedName("pipeline_id") val pipelineId: String?,
    @SerializedName("stage_id") val stageId: String?,
    @SerializedName("primary_contact") val primaryContact: String?,
    @SerializedName("related_contacts") val relatedContacts: List<String> = emptyList(),
)
