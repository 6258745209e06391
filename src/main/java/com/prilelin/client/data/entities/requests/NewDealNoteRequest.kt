package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * The note is sent as JSON title and textContent as body.
 */
data class NewDealNoteRequest (
        @SerializedName("title")
        val content: String,
        @SerializedName("body")
        val textContent: String
)
