package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * Free text, such as a social profile link, that the server turns into a summary query.
 */
data class FreetextQueryRequest(
    @SerializedName("freetext")
    val freetext: String
)
