/*
 * Holds the body that Gson writes when an activity is created. SerializedName maps camel-case
 * properties to snake_case JSON keys such as type_id and scheduled_tstamp.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.common.vendor.gson.SerializeNull

/**
 * Only name, typeId and assignedTo must be passed. Lists default to empty, optional text and
 * timestamps to null, and isImportant to false.
 */
data class CreateActivityRequest(
    val name: String,
    val tags: List<String> = emptyList(),
    @SerializeNull val description: String? = null,
    @SerializedName("type_id") val typeId: String,
    @SerializedName("is_important") val isImportant: Boolean = false,
    @SerializedName("scheduled_tstamp") @SerializeNull val scheduledTime: String? = null,
    @SerializedName("completed_tstamp") @SerializeNull val completedTime: String? = null,
    @SerializedName("related_contacts") val relatedContacts: List<String> = emptyList(),
    @SerializedName("related_deals") val relatedDeals: List<String> = emptyList(),
    @SerializedName("assigned_to") val assignedTo: String
)
