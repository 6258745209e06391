/*
 * Request body for marking a deal lost, where the close date and reason are required strings and
 * only the notes may be null.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.common.vendor.gson.SerializeNull

data class LostNewDealRequest(
        @SerializedName("actual_closed_date") val closeDate: String,
        @SerializedName("lost_reason") val lostReason: String,
        @SerializeNull @SerializedName("notes") val notes: String?
)
