package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * ids defaults to an empty list when the caller passes none.
 */
data class DealNoteRequest(
    @SerializedName("note") val content: String,
    @SerializedName("note_preview") val textContent: String,
    @SerializedName("deals_ids") val ids: List<String> = emptyList()
)
