/*
 * Holds one page of webform responses parsed by Gson, plus a nullable next page entity read from
 * next_page.
 */
package com.prilelin.client.data.entities.responses

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.NextPageEntity
import com.prilelin.client.domain.entities.WebformResponseEntity

data class WebformResponsesResponse(
    @SerializedName("responses")
    val responses: List<WebformResponseEntity>,
    @SerializedName(value = "next_page")
    val nextPage: NextPageEntity?
)
