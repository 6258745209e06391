/*
 * Holds counts of a webform's responses as read by Gson (total, new and filtered), plus the
 * optional timestamp of the latest response.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class WebformStatisticsEntity(
    @SerializedName("last_response_timestamp") val lastResponseTimestamp: String? = null,
    @SerializedName("new_responses_count") val newResponsesCount: Int,
    @SerializedName("responses_count") val responsesCount: Int,
    @SerializedName("filtered_responses_count") val filteredResponsesCount: Int
) : Parcelable
