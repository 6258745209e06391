/*
 * Request body for an event occurrence's times, each a nullable string sent under its snake_case
 * key.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * No property has a default, so callers pass all four, null included.
 */
data class EventOccurrenceRequest(
    @SerializedName("start_dtime")
    val startDateTime: String?,

    @SerializedName("end_dtime")
    val endDateTime: String?,

    @SerializedName("all_date")
    val allDate: String?,

    @SerializedName("all_date_end")
    val allDateEnd: String?
)
