package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * id may be null; contactIds defaults to an empty list.
 */
data class NoteRequest (
        @SerializedName("id") val id: String? = null,
        @SerializedName("note") val note: String,
        @SerializedName("note_preview") val notePreview: String,
        @SerializedName("contact_ids") val contactIds: List<String> = emptyList()
)
