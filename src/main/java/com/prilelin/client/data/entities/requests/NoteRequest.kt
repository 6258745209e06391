package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * id may be null; ids defaults to an empty list.
 */
data class NoteRequest (
        @SerializedName("id") val id: String? = null,
        @SerializedName("note") val content: String,
        @SerializedName("note_preview") val textContent: String,
        @SerializedName("contact_ids") val ids: List<String> = emptyList()
)
