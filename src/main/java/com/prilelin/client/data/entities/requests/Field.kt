package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * One field name of a merge strategy, e.g. Field("email").
 */
data class Field(
        @SerializedName("field")
        val field: String
)
