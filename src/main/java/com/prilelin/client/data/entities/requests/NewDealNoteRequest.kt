package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * The note is sent as JSON title and notePreview as body.
 */
data class NewDealNoteRequest (
        @SerializedName("title")
        val note: String,
        @SerializedName("body")
        val notePreview: String
)
