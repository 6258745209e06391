/*
 * Gson model of a note, mapped field by field from JSON keys.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

/**
 * Both id and note accept an alternate JSON key. The contacts default applies only when the class
 * is built from Kotlin code.
 */
data class NoteEntity(
    @SerializedName("id", alternate = ["note_id"])
    val id: String,
    @SerializedName("note", alternate = ["body"])
    val note: String,
    @SerializedName("created")
    val created: String,
    @SerializedName("updated")
    val updated: String,
    @SerializedName("contacts")
    val contacts: List<RelatedContactEntity> = emptyList(),
    @SerializedName("note_preview")
    val notePreview: String,
    @SerializedName("owner_id")
    val ownerId: String,
    @SerializedName("author_name")
    val authorName: String
)
