package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * dealsIds defaults to an empty list when the caller passes none.
 */
internal data class DealNoteRequest(
    @SerializedName("note") val note: String,
    @SerializedName("note_preview") val notePreview: String,
    @SerializedName("deals_ids") val dealsIds: List<String> = emptyList()
)
