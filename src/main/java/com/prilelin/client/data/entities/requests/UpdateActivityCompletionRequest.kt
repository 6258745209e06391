/*
 * Request carrying an id and an optional completion timestamp string.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.common.vendor.gson.SerializeNull

/**
 * completedTime defaults to null and carries SerializeNull alongside its completed_tstamp key
 * name.
 */
data class UpdateActivityCompletionRequest(
    val id: String,

    @SerializedName("completed_tstamp")
    @SerializeNull
    val completedTime: String? = null
)
