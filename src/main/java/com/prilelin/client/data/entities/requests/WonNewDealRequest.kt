/*
 * Gson body for closing a deal as won; the close date is sent as actual_closed_date, and notes may
 * be null.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.common.vendor.gson.SerializeNull

data class WonNewDealRequest(

    @SerializedName("actual_closed_date")
    val closeDate: String,

    @SerializeNull
    @SerializedName("notes")
    val notes: String?,
)
