/*
 * Holds the fields sent to update an activity, with Gson's SerializedName giving the JSON keys
 * where they differ from the property, such as scheduled_tstamp and related_contacts.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.common.vendor.gson.SerializeNull

/**
 * Only id and name are required; tags and both related lists default to empty, isImportant to
 * false, and every other field to null.
 */
data class UpdateActivityRequest(
    val id: String,
    val name: String,
    val tags: List<String> = listOf(),
    @SerializeNull val description: String? = null,
    @SerializedName("type_id") val typeId: String? = null,
    @SerializedName("is_important") val isImportant: Boolean = false,
    @SerializedName("scheduled_tstamp")
    @SerializeNull val scheduledTime: String? = null,

    @SerializedName("completed_tstamp")
    @SerializeNull
    val completedTime: String? = null,
    @SerializedName("related_contacts") val relatedContacts: List<String> = listOf(),
    @SerializedName("related_deals") val relatedDeals: List<String> = listOf(),
    @SerializedName("assigned_to") val assignedTo: String? = null
)
