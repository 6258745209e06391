/*
 * One day's response count for a web form report.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class WebformReportEntity(
    @SerializedName("day") val day: String,
    @SerializedName("responses_count") val count: Long,
)
