/*
 * Wires the note-details feature to a view, to the shared event bus and to navigation with the
 * badoo binder. Shared events arriving under inEventId become feature wishes. The feature's news
 * goes out two ways: as shared events under outEventId and as navigation events for the
 * coordinator. The bindings made in init follow the lifecycle owner from construction on. setup
 * then connects a view, which gets a view model built from feature state and whose UI events
 * become wishes.
 */
package com.prilelin.client.features.notedetails

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.DeleteActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.DeleteContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateNoteSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.errors.DataLoadingError

class NoteDetailsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: NoteDetailsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    coordinator: Coordinator
) : AndroidBindings<NoteDetailsView>(lifecycleOwner) {

    init {
        // An updated note is applied directly, while contact deletions or updates make the feature
        // load the note again; other event types give null, which the let below skips.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            val wish = when (event) {
                is UpdateNoteSharedEvent -> NoteDetailsFeature.Wish.UpdateNote(event.note)
                is DeleteContactSharedEvent -> NoteDetailsFeature.Wish.LoadNote
                is UpdateContactSharedEvent -> NoteDetailsFeature.Wish.LoadNote
                else -> null
            }
            wish?.let(feature::accept)
        }

        // Shared events are only published when an outgoing event id was supplied
        binder.bind(feature.news to sharedFeature using {
            when (it) {
                // A deletion publishes DeleteActivitySharedEvent, and both saves and loads publish
                // the current note as UpdateNoteSharedEvent, so outEventId listeners also see each
                // freshly loaded note.
                NoteDetailsFeature.News.NoteDeleted -> outEventId?.let(::DeleteActivitySharedEvent)
                is NoteDetailsFeature.News.NoteSaved -> outEventId?.let { eventId -> UpdateNoteSharedEvent(eventId, it.note) }
                is NoteDetailsFeature.News.NoteLoaded -> outEventId?.let { eventId -> UpdateNoteSharedEvent(eventId, it.note) }
                else -> null
            }
        })

        binder.bind(feature.news to coordinator using {
            // This when has no else branch, so every News subtype must be listed. A deletion
            // navigates back just like an explicit back click, and the edit and contact routes
            // carry inEventId so follow-up events can come back to this screen.
            when (it) {
                NoteDetailsFeature.News.BackClicked -> NoteDetailsNavigationEvent.BackClicked
                NoteDetailsFeature.News.NoteDeleted -> NoteDetailsNavigationEvent.BackClicked
                is NoteDetailsFeature.News.EditClicked -> NoteDetailsNavigationEvent.EditClicked(
                    it.noteId,
                    it.noteType,
                    it.dealId,
                    it.note,
                    inEventId,
                    outEventId
                )
                is NoteDetailsFeature.News.ShowContactClicked -> NoteDetailsNavigationEvent.ShowContactClicked(
                    it.contactId,
                    inEventId
                )
                is NoteDetailsFeature.News.NoteSaved -> null
                is NoteDetailsFeature.News.NoteLoaded -> null
            }
        })
    }

    override fun setup(view: NoteDetailsView) {
        binder.bind(feature to view using {
            // A null description is shown as an empty string, and the loading-error flag is set
            // only for DataLoadingError, though the raw error is passed through for every kind.
            NoteDetailsView.ViewModel(
                it.description ?: "",
                it.relatedContacts,
                it.optionsMenuVisible,
                it.isLoading,
                it.error != null && it.error is DataLoadingError,
                it.error
            )
        })
        binder.bind(view to feature using {
            // Each UI event maps to exactly one wish; with no else branch, every new UiEvent
            // subtype must be added here.
            when (it) {
                NoteDetailsView.UiEvent.BackClicked -> NoteDetailsFeature.Wish.CloseScreen
                NoteDetailsView.UiEvent.EditClicked -> NoteDetailsFeature.Wish.EditNote
                NoteDetailsView.UiEvent.DeleteClicked -> NoteDetailsFeature.Wish.DeleteNote
                NoteDetailsView.UiEvent.OptionsMenuClicked -> NoteDetailsFeature.Wish.ShowOptionsMenu
                NoteDetailsView.UiEvent.OptionsMenuCanceled -> NoteDetailsFeature.Wish.HideOptionsMenu
                is NoteDetailsView.UiEvent.ShowContactClicked -> NoteDetailsFeature.Wish.ShowContact(it.contactId)
            }
        })
    }
}
