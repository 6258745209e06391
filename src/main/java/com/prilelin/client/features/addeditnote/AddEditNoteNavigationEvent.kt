/*
 * Navigation events sent from the add/edit note screen: closing it, opening contact selection with
 * a cap on how many contacts may be chosen, a saved note, and going back from an existing note.
 */
package com.prilelin.client.features.addeditnote

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.NoteType
import com.prilelin.client.domain.entities.RelatedContactEntity

sealed class AddEditNoteNavigationEvent : NavigationEvent {
    object CloseScreenClicked : AddEditNoteNavigationEvent()
    class ChooseContactsClicked(
        val contacts: List<RelatedContactEntity>,
        val maxContactCount: Int,
        val outEventId: String
    ) : AddEditNoteNavigationEvent()
    class NoteSaved(
        val noteId: String,
        val noteType: NoteType,
        val outEventId: String?
    ) : AddEditNoteNavigationEvent()
    class NavigateBackClicked(
        val noteId: String,
        val outEventId: String?
    ) : AddEditNoteNavigationEvent()
}
