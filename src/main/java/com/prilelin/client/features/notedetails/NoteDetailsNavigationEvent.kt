/*
 * Navigation events leaving the note details screen. EditClicked carries the note data and both
 * event ids. Its outEventId is non-null, while inEventId may be null.
 */
package com.prilelin.client.features.notedetails

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.NoteType

sealed class NoteDetailsNavigationEvent : NavigationEvent {
    class EditClicked(
        val noteId: String,
        val noteType: NoteType,
        val dealId: String?,
        val note: String?,
        val outEventId: String,
        val inEventId: String?
    ) : NoteDetailsNavigationEvent()

    object BackClicked : NoteDetailsNavigationEvent()
    class ShowContactClicked(val contactId: String, val outEventId: String) : NoteDetailsNavigationEvent()
}
