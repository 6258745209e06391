package com.prilelin.client.data.entities.responses

import com.google.gson.annotations.SerializedName

/**
 * The address the contact file can be opened from.
 */
data class FileUrlResponse(
    @SerializedName("url") val url: String
)
