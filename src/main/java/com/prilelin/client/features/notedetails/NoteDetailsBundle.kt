package com.prilelin.client.features.notedetails

import com.prilelin.client.domain.entities.NoteType

/**
 * noteId and noteType are required, while dealId and note may be null.
 */
data class NoteDetailsBundle(
    val noteId: String,
    val noteType: NoteType,
    val dealId: String?,
    val note: String?
)
