/*
 * Wraps one FreetextQueryEntity, which Gson reads from the JSON key freetext_query.
 */
package com.prilelin.client.data.entities.responses

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.FreetextQueryEntity

data class FreetextResponse(
    @SerializedName("freetext_query") val freetextQuery: FreetextQueryEntity
)
