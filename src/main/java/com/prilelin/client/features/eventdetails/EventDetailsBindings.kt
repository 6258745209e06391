/*
 * Connects the event details feature to its view, to a shared event bus, to the navigation
 * coordinator and to analytics. Shared events addressed to inEventId become feature wishes.
 * Feature news is translated three ways: into shared events published under outEventId, into
 * navigation events and into analytics events. Once a view is attached in setup, state is mapped
 * to a view model and UI events are mapped back to wishes. The bindings use the binder that
 * AndroidBindings ties to the given lifecycle owner.
 */
package com.prilelin.client.features.eventdetails

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.DeleteActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.DeleteContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateEventSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateMeetingNotesSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.common.vendor.rrule.RecurrenceRule
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.errors.DataLoadingError
import kotlinx.getFollowUpTaskName

/**
 * inEventId is the key this screen listens under, and it is handed to child screens. outEventId is
 * the key of the screen to notify; when it is null, no shared events are published, but navigation
 * still happens.
 */
class EventDetailsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: EventDetailsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    analyticsSender: AnalyticsSender,
    coordinator: Coordinator
) : AndroidBindings<EventDetailsView>(lifecycleOwner) {

    init {
        // Only events keyed by inEventId arrive here. Contact updates and deletions trigger a full
        // reload rather than a patch of the state. Any other event type makes the when yield null,
        // and the early return drops it without sending a wish.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            val wish: EventDetailsFeature.Wish = when (event) {
                is UpdateEventSharedEvent -> EventDetailsFeature.Wish.UpdateEvent(event.event)
                is DeleteContactSharedEvent -> EventDetailsFeature.Wish.LoadEvent
                is UpdateContactSharedEvent -> EventDetailsFeature.Wish.LoadEvent
                is UpdateMeetingNotesSharedEvent -> EventDetailsFeature.Wish.UpdateMeetingNotes(event.meetingNotes)
                else -> null
            } ?: return@setSharedEventListener

            // This is reached only when the mapping produced a non-null wish.
            feature.accept(wish)
        }

        // The binder skips null results, so news not listed here, or any news while outEventId is
        // null, publishes nothing.
        binder.bind(feature.news to sharedFeature using { news: EventDetailsFeature.News ->
            when (news) {
                is EventDetailsFeature.News.EventSaved -> {
                    // After a save, the edited event is pushed to the screen keyed by outEventId
                    // so it can refresh its copy.
                    outEventId?.let { eventId -> UpdateEventSharedEvent(eventId, news.event) }
                }
                is EventDetailsFeature.News.EventLoaded -> {
                    // A fresh load is forwarded the same way as a save, keeping the opener's copy
                    // in step with what was loaded.
                    outEventId?.let { eventId -> UpdateEventSharedEvent(eventId, news.event) }
                }
                EventDetailsFeature.News.EventDeleted -> {
                    // The opener is told to drop the activity. Closing this screen is handled
                    // separately by the coordinator binding.
                    outEventId?.let { eventId -> DeleteActivitySharedEvent(eventId) }
                }
                else -> null
            }
        })

        // Each navigation event carries the ids the next screen needs. Clicks that only change
        // state here map to null and cause no navigation.
        binder.bind(feature.news to coordinator using { news: EventDetailsFeature.News ->
            when (news) {
                // The feature reports back-navigation as news rather than the view navigating
                // directly, so closing always goes through the feature.
                EventDetailsFeature.News.BackClicked -> EventDetailsNavigationEvent.BackClicked
                is EventDetailsFeature.News.EditClicked -> EventDetailsNavigationEvent.EditClicked(
                    news.activityId,
                    inEventId,
                    outEventId
                )
                is EventDetailsFeature.News.ShowContactClicked -> {
                    // inEventId is passed as the key under which the contact screen can send
                    // shared events back to this screen's listener.
                    EventDetailsNavigationEvent.ShowContactClicked(news.contactId, inEventId)
                }
                is EventDetailsFeature.News.ShowLiveProfileClicked -> {
                    EventDetailsNavigationEvent.ShowLiveProfileClicked(news.email, inEventId)
                }
                is EventDetailsFeature.News.ShowDealClicked -> {
                    EventDetailsNavigationEvent.ShowDealClicked(news.activityId)
                }
                is EventDetailsFeature.News.ShowNewDealClicked -> {
                    EventDetailsNavigationEvent.ShowNewDealClicked(news.activityId)
                }
                // Deletion closes the screen exactly like a back click, whether or not the opener
                // was notified.
                EventDetailsFeature.News.EventDeleted -> EventDetailsNavigationEvent.BackClicked
                is EventDetailsFeature.News.CreateFollowUpClicked -> {
                    // The task name comes from getFollowUpTaskName applied to the event name. The
                    // attendee id is used as the email and as the fallback name. For example, an
                    // attendee with id "a@x", name null and contactId "c1" gives
                    // RelatedContactEntity("c1", "a@x", email = ["a@x"]). An attendee with
                    // contactId "" is dropped.
                    EventDetailsNavigationEvent.CreateFollowUpClicked(
                        name = news.name.getFollowUpTaskName(),
                        // only attendees that are linked to a contact
                        contacts = news.attendees.filter { !it.contactId.isNullOrEmpty() }
                            .map { RelatedContactEntity(it.contactId, it.name ?: it.id, email = listOf(it.id)) },
                        outEventId = inEventId
                    )
                }
                is EventDetailsFeature.News.ShowMeetingNotesClicked -> {
                    // The notes travel with inEventId, so an UpdateMeetingNotesSharedEvent sent
                    // back under that key reaches this screen's listener.
                    EventDetailsNavigationEvent.ShowMeetingNotesClicked(
                        news.meetingNotes,
                        inEventId
                    )
                }
                else -> null
            }
        })

        // Only loading the event and opening a contact are tracked; every other news item yields
        // null and is not sent.
        binder.bind(feature.news to analyticsSender using { news: EventDetailsFeature.News ->
            when (news) {
                is EventDetailsFeature.News.EventLoaded -> AnalyticsEvent.OpenedEventDetails
                is EventDetailsFeature.News.ShowContactClicked -> AnalyticsEvent.OpenedCpvFromEventDetails
                else -> null
            }
        })
    }

    /**
     * This is called when a view is attached. It binds state to the view and the view's UI events
     * to the feature, alongside the bindings made in init.
     */
    override fun setup(view: EventDetailsView) {
        // Nullable text fields become empty strings so the view never receives null text. The
        // recurrence string is parsed into a RecurrenceRule only when present. isLoadingError is
        // true only for a DataLoadingError, and false when there is no error; the error object
        // itself is still passed on for other error types.
        binder.bind(feature to view using { state ->
            EventDetailsView.ViewModel(
                name = state.name.orEmpty(),
                calendar = state.calendar,
                description = state.description.orEmpty(),
                createdDateTime = state.createdDateTime ?: "",
                owner = state.owner,
                startDateTime = state.startDateTime.orEmpty(),
                endDateTime = state.endDateTime.orEmpty(),
                isAllDayEvent = state.isAllDayEvent,
                recurrenceRule = state.recurrenceRule?.let { RecurrenceRule.fromString(it) },
                meetingUrl = state.meetingUrl,
                meetingNotes = state.meetingNotes,
                nimbleAttendee = state.nimbleAttendees,
                notNimbleAttendee = state.notNimbleAttendees,
                deals = state.deals,
                newDeals = state.newDeals,
                location = state.location.orEmpty(),
                optionsMenuVisible = state.optionsMenuVisible,
                editMeetingUrlVisible = state.editMeetingUrlVisible,
                showMoreNimbleAttendeeVisible = state.showMoreNimbleAttendeeVisible,
                isMoreNimbleAttendeeShown = state.isMoreNimbleAttendeeShown,
                showMoreNotNimbleAttendeeVisible = state.showMoreNotNimbleAttendeeVisible,
                isMoreNotNimbleAttendeeShown = state.isMoreNotNimbleAttendeeShown,
                wantRemoveEvent = state.wantRemoveEvent,
                isLoading = state.isLoading,
                isLoadingError = state.error?.let { it is DataLoadingError } ?: false,
                error = state.error
            )
        })

        // The when has no else branch, so every UiEvent must be mapped to a wish here. A new
        // UiEvent type will not compile until it gets a branch.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                EventDetailsView.UiEvent.BackClicked -> EventDetailsFeature.Wish.CloseScreen
                EventDetailsView.UiEvent.EditClicked -> EventDetailsFeature.Wish.EditEvent
                EventDetailsView.UiEvent.DeleteClicked -> EventDetailsFeature.Wish.DeleteEvent
                // The options menu is shown and hidden through wishes, so its visibility lives in
                // state.optionsMenuVisible.
                EventDetailsView.UiEvent.OptionsMenuClicked -> {
                    EventDetailsFeature.Wish.ShowOptionsMenu
                }
                EventDetailsView.UiEvent.OptionsMenuCanceled -> {
                    EventDetailsFeature.Wish.HideOptionsMenu
                }
                is EventDetailsView.UiEvent.ShowContactClicked -> {
                    EventDetailsFeature.Wish.ShowContact(uiEvent.contactId)
                }
                is EventDetailsView.UiEvent.ShowLiveProfileClicked -> {
                    EventDetailsFeature.Wish.ShowLiveProfile(uiEvent.email)
                }
                is EventDetailsView.UiEvent.ShowDealClicked -> {
                    EventDetailsFeature.Wish.ShowDeal(uiEvent.activityId)
                }
                is EventDetailsView.UiEvent.ShowNewDealClicked -> {
                    EventDetailsFeature.Wish.ShowNewDeal(uiEvent.activityId)
                }
                is EventDetailsView.UiEvent.ShowLocationClicked -> {
                    EventDetailsFeature.Wish.ShowLocation(uiEvent.location)
                }
                EventDetailsView.UiEvent.CreateFollowUpClicked -> {
                    EventDetailsFeature.Wish.CreateFollowUp
                }
                EventDetailsView.UiEvent.OpenMeetingClicked -> {
                    EventDetailsFeature.Wish.OpenMeeting
                }
                EventDetailsView.UiEvent.MeetingNotesClicked -> {
                    EventDetailsFeature.Wish.ShowMeetingNotes
                }
                // Editing the meeting URL is a three-step flow: show the editor, then either
                // cancel or submit the new URL through MeetingUrlChanged.
                EventDetailsView.UiEvent.EditMeetingUrlClicked -> {
                    EventDetailsFeature.Wish.ShowEditingMeetingUrl
                }
                EventDetailsView.UiEvent.EditMeetingUrlCanceled -> {
                    EventDetailsFeature.Wish.CancelEditingMeetingUrl
                }
                is EventDetailsView.UiEvent.MeetingUrlChanged -> {
                    EventDetailsFeature.Wish.UpdateMeetingUrl(uiEvent.url)
                }
                // Each click toggles between the short and full attendee list. The current mode
                // comes back through isMoreNimbleAttendeeShown, and the same holds for the
                // non-Nimble list.
                EventDetailsView.UiEvent.ShowMoreLessNimbleAttendeesClicked -> {
                    EventDetailsFeature.Wish.ShowMoreLessNimbleAttendees
                }
                EventDetailsView.UiEvent.ShowMoreLessNotNimbleAttendeesClicked -> {
                    EventDetailsFeature.Wish.ShowMoreLessNotNimbleAttendees
                }
                // The confirm and cancel events answer the removal prompt. They are kept apart
                // from DeleteClicked, which maps to DeleteEvent.
                EventDetailsView.UiEvent.EventRemovingConfirmed -> {
                    EventDetailsFeature.Wish.ConfirmEventRemoving
                }
                EventDetailsView.UiEvent.EventRemovingCanceled -> {
                    EventDetailsFeature.Wish.CancelEventRemoving
                }
            }
        })
    }
}
