package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.common.vendor.gson.SerializeNull

/**
 * contactInfo is sent under the contact_info key; only note is marked SerializeNull.
 */
data class NewDealRelatedContactRequest (
        @SerializedName("contact_id") val id: String? = null,
        @SerializedName("contact_info") val contactInfo: String? = null,
        @SerializeNull @SerializedName("note") val note: String? = null
)
