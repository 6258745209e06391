/*
 * Holds next_id and next_tstamp mapped by Gson, with no Parcelable support.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class NextPageEntity(
    @SerializedName("next_id")
    val nextId: String,
    @SerializedName("next_tstamp")
    val nextTimestamp: String
)
