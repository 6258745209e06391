/*
 * Gson body applying one assignee and status change to several webform responses listed by ID.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.common.vendor.gson.SerializeNull

/**
 * Only assigneeId carries SerializeNull; status, also nullable, does not.
 */
data class UpdateWebformResponseRequest(
    @SerializedName("response_ids")
    val responseIds: List<String>,
    @SerializeNull
    @SerializedName("assignee_id")
    val assigneeId: String? = null,
    @SerializedName("status")
    val status: String? = null
)
