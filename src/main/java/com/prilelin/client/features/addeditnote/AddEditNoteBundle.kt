/*
 * Groups the note screen's arguments into one value, which the fragment builds and the module
 * passes to the feature.
 */
package com.prilelin.client.features.addeditnote

import com.prilelin.client.domain.entities.NoteType
import com.prilelin.client.domain.entities.RelatedContactEntity

data class AddEditNoteBundle(
    val noteId: String?,
    val contact: RelatedContactEntity?,
    val note: String?,
    val dealId: String?,
    val noteType: NoteType,
    val backToDetails: Boolean
)
