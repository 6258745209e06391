package com.prilelin.client.features.addeditnote

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseContactsSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateMeetingNotesSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateNoteSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateRelatedContactNoteSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.entities.ScreenType

/**
 * Connects the feature to the view, to the contact chooser's result, to the screen that waits for
 * the note (outEventId), to analytics and to navigation.
 */
class AddEditNoteBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: AddEditNoteFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    analyticsSender: AnalyticsSender,
    coordinator: Coordinator
) : AndroidBindings<AddEditNoteView>(lifecycleOwner) {

    init {
        // The chosen contacts replace the related contacts; other events are dropped.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is ChooseContactsSharedEvent -> AddEditNoteFeature.Wish.ChangeRelatedContacts(event.contacts)
                else -> null
            }?.let { feature.accept(it) }
        }

        // Nothing is published when outEventId is null. Meeting notes and related-contact notes
        // are not stored here: their text goes back to the screen that asked for them.
        binder.bind(feature.news to sharedFeature using { news ->
            outEventId?.let { eventId ->
                when (news) {
                    is AddEditNoteFeature.News.NoteSaved -> UpdateNoteSharedEvent(eventId, news.note)
                    is AddEditNoteFeature.News.DealNoteSaved -> UpdateNoteSharedEvent(eventId, news.note)
                    is AddEditNoteFeature.News.MeetingNoteSaved -> UpdateMeetingNotesSharedEvent(eventId, news.meetingNotes)
                    is AddEditNoteFeature.News.RelatedContactNoteSaved ->
                        UpdateRelatedContactNoteSharedEvent(eventId, news.contact, news.note)
                    else -> null
                }
            }
        })

        // The saved note opens in its details screen in place of the form; notes whose text only
        // goes back to the caller close the form.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                is AddEditNoteFeature.News.NoteSaved ->
                    AddEditNoteNavigationEvent.NoteSaved(news.note.id, news.noteType, inEventId)
                is AddEditNoteFeature.News.DealNoteSaved,
                is AddEditNoteFeature.News.MeetingNoteSaved,
                is AddEditNoteFeature.News.RelatedContactNoteSaved,
                AddEditNoteFeature.News.CloseScreenClicked -> AddEditNoteNavigationEvent.CloseScreenClicked
                is AddEditNoteFeature.News.NavigateBackClicked ->
                    AddEditNoteNavigationEvent.NavigateBackClicked(news.noteId, inEventId)
                is AddEditNoteFeature.News.ChooseContactsClicked ->
                    AddEditNoteNavigationEvent.ChooseContactsClicked(news.contacts, news.maxContactCount, inEventId)
            }
        })

        // Only notes created from the Add screen are tracked.
        binder.bind(feature.news to analyticsSender using { news ->
            when (news) {
                is AddEditNoteFeature.News.NoteSaved ->
                    AnalyticsEvent.CreatedNote.takeIf { news.screenType == ScreenType.Add }
                else -> null
            }
        })
    }

    override fun setup(view: AddEditNoteView) {
        binder.bind(feature to view using { state ->
            AddEditNoteView.ViewModel(
                description = state.description.orEmpty(),
                relatedContacts = state.relatedContacts,
                isSaveAvailable = state.isSaveAvailable,
                isLoading = state.isLoading,
                error = state.error
            )
        })
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                AddEditNoteView.UiEvent.BackClicked -> AddEditNoteFeature.Wish.CloseScreen
                AddEditNoteView.UiEvent.SaveClicked -> AddEditNoteFeature.Wish.SaveNote
                AddEditNoteView.UiEvent.RelatedContactsClicked -> AddEditNoteFeature.Wish.ShowContacts
                is AddEditNoteView.UiEvent.DescriptionChanged -> AddEditNoteFeature.Wish.ChangeDescription(uiEvent.description)
            }
        })
    }
}
