package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.NoteEntity

/**
 * The note after it was saved or loaded.
 */
data class UpdateNoteSharedEvent(
    override val eventId: String,
    val note: NoteEntity
) : SharedEvent
