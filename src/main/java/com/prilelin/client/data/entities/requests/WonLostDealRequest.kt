package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * Both the won and the lost endpoint take only the close date, sent as actual_closed_date.
 */
data class WonLostDealRequest(
    @SerializedName("actual_closed_date")
    val closeDate: String?
)
