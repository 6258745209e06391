/*
 * Holds the body that Gson writes when a call is created, linking it to a phone, a resolution and
 * related contacts or deals under snake_case keys.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.common.vendor.gson.SerializeNull
import com.prilelin.client.domain.entities.CallResolution
import com.prilelin.client.domain.entities.PhoneEntity

/**
 * Unlike the activity request, scheduledTime and isImportant are required here. Duration and
 * assignedTo are nullable but have no default, so every caller must pass them, even as null.
 */
data class CreateCallRequest(
    val name: String,
    val duration: Long?,
    val tags: List<String> = emptyList(),
    @SerializeNull val phone: PhoneEntity? = null,
    @SerializeNull val resolution: CallResolution? = null,
    @SerializeNull val description: String? = null,
    @SerializedName("scheduled_tstamp") val scheduledTime: String,
    @SerializedName("completed_tstamp") @SerializeNull
    val completedTime: String? = null,
    @SerializedName("is_important") val isImportant: Boolean,
    @SerializedName("assigned_to") val assignedTo: String?,
    @SerializedName("related_contacts") val relatedContacts: List<String> = emptyList(),
    @SerializedName("related_deals") val relatedDeals: List<String> = emptyList()
)
