/*
 * Wires AddEditEventFeature to its view and the rest of the app. init registers one listener under
 * inEventId for the attendee, deal and repetition results and binds the news stream three ways; a
 * mapping that yields null sends nothing. setup projects State into the view model, turning null
 * texts into empty strings. It maps every UI event one to one onto a wish, text changes included,
 * with no comparison against the current state, unlike the deal bindings.
 */
package com.prilelin.client.features.addeditevent

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseContactsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseDealsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseEventRepetitionSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateEventSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.features.addeditevent.AddEditEventView.UiEvent

/**
 * Connects the feature to the view, to the results of the attendee, deal and repetition screens,
 * to the coordinator, to analytics and to the outgoing event update.
 */
class AddEditEventBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: AddEditEventFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    analyticsSender: AnalyticsSender,
    coordinator: Coordinator
) : AndroidBindings<AddEditEventView>(lifecycleOwner) {

    /**
     * Nothing here needs the view, so it is set up once when the bindings are created. Any other
     * shared event type on inEventId maps to null and is not passed on, and a repetition result
     * hands the feature a RecurrenceRule object that it stores as text.
     */
    init {
        // Results of the screens this one opens come back under inEventId.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is ChooseContactsSharedEvent -> AddEditEventFeature.Wish.ChangeAttendees(event.contacts)
                is ChooseDealsSharedEvent -> AddEditEventFeature.Wish.ChangeDeals(event.deals)
                is ChooseEventRepetitionSharedEvent -> AddEditEventFeature.Wish.ChangeCustomRepetition(event.recurrenceRule)
                else -> null
            }?.let { feature.accept(it) }
        }

        // With no outEventId no update is published.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                is AddEditEventFeature.News.EventSaved -> outEventId?.let { UpdateEventSharedEvent(it, news.event) }
                else -> null
            }
        })

        // Every news type has a navigation event here, so the when needs no else. A save opens the
        // saved activity with inEventId as return id, and closing either goes back to details or
        // just closes. The two chooser clicks pass the current selection together with inEventId,
        // so their results come back to the listener above.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                is AddEditEventFeature.News.EventSaved ->
                    AddEditEventNavigationEvent.EventSaved(news.event.activityId, inEventId)
                AddEditEventFeature.News.CloseScreenClicked -> AddEditEventNavigationEvent.CloseScreenClicked
                is AddEditEventFeature.News.NavigateBackClicked ->
                    AddEditEventNavigationEvent.NavigateBackClicked(news.activityId, inEventId)
                is AddEditEventFeature.News.ChooseContactsClicked ->
                    AddEditEventNavigationEvent.ChooseContactsClicked(news.contacts, inEventId)
                is AddEditEventFeature.News.ChooseDealsClicked ->
                    AddEditEventNavigationEvent.ChooseDealsClicked(news.deals, inEventId)
                // The repetition screen gets only the return id and no current rule.
                AddEditEventFeature.News.CustomRepetitionClicked ->
                    AddEditEventNavigationEvent.CustomRepetitionClicked(inEventId)
            }
        })

        // Only events created from the Add screen are tracked.
        binder.bind(feature.news to analyticsSender using { news ->
            when (news) {
                is AddEditEventFeature.News.EventSaved ->
                    AnalyticsEvent.CreatedEvent.takeIf { news.screenType == ScreenType.Add }
                else -> null
            }
        })
    }

    /**
     * Needs the view, so it is bound only once setup hands it over.
     */
    override fun setup(view: AddEditEventView) {
        // isSaveAvailable needs a non-empty name and a chosen calendar. A name of only spaces
        // still enables Save, and the feature then rejects it as blank with a validation error. An
        // absent repeat rule is shown as an empty string.
        binder.bind(feature to view using { state ->
            AddEditEventView.ViewModel(
                name = state.name.orEmpty(),
                description = state.description.orEmpty(),
                calendars = state.calendars,
                calendar = state.calendar,
                startDateTime = state.startDate,
                endDateTime = state.endDate,
                repeatRule = state.recurrenceRule.orEmpty(),
                attendee = state.attendees,
                deals = state.deals,
                newDeals = state.newDeals,
                location = state.location.orEmpty(),
                meetingUrl = state.meetingUrl.orEmpty(),
                meetingNotes = state.meetingNotes.orEmpty(),
                startDatePickerVisible = state.startDatePickerVisible,
                startTimePickerVisible = state.startTimePickerVisible,
                endDatePickerVisible = state.endDatePickerVisible,
                endTimePickerVisible = state.endTimePickerVisible,
                allDayEvent = state.allDayEvent,
                calendarsVisible = state.calendarsVisible,
                repetitionType = state.repetitionType,
                repetitionTypesVisible = state.repetitionTypesVisible,
                notifyAttendeesMessageVisible = state.notifyAttendeesMessageVisible,
                isSaveAvailable = !state.name.isNullOrEmpty() && state.calendar != null,
                isLoading = state.isLoading,
                error = state.error
            )
        })

        // Every UI event maps to exactly one wish, so nothing is filtered and text fields send
        // each change straight through.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                UiEvent.BackClicked -> AddEditEventFeature.Wish.CloseScreen
                UiEvent.SaveClicked -> AddEditEventFeature.Wish.SaveEvent
                is UiEvent.NameChanged -> AddEditEventFeature.Wish.ChangeName(uiEvent.name)
                UiEvent.CalendarsClicked -> AddEditEventFeature.Wish.ShowCalendars
                UiEvent.CalendarsHidden -> AddEditEventFeature.Wish.HideCalendars
                is UiEvent.CalendarChanged -> AddEditEventFeature.Wish.ChangeCalendar(uiEvent.calendar)
                is UiEvent.DescriptionChanged -> AddEditEventFeature.Wish.ChangeDescription(uiEvent.description)
                // Start and end each have a date picker and a time picker. A change carries both
                // the timed date-time and the all-day date, and canceling hides both pickers of
                // that end.
                UiEvent.StartDateClicked -> AddEditEventFeature.Wish.ShowStartDatePicker
                UiEvent.StartTimeClicked -> AddEditEventFeature.Wish.ShowStartTimePicker
                is UiEvent.StartDateTimeChanged -> AddEditEventFeature.Wish.ChangeStartDateTime(uiEvent.dateTime, uiEvent.allDayDate)
                UiEvent.StartDateTimeCanceled -> AddEditEventFeature.Wish.HideStartPickers
                UiEvent.EndDateClicked -> AddEditEventFeature.Wish.ShowEndDatePicker
                UiEvent.EndTimeClicked -> AddEditEventFeature.Wish.ShowEndTimePicker
                is UiEvent.EndDateTimeChanged -> AddEditEventFeature.Wish.ChangeEndDateTime(uiEvent.dateTime, uiEvent.allDayDate)
                UiEvent.EndDateTimeCanceled -> AddEditEventFeature.Wish.HideEndPickers
                is UiEvent.AllDayEventChanged -> AddEditEventFeature.Wish.ChangeAllDayEvent(uiEvent.allDayEvent)
                // The repetition list opens on click and closes on dismissal; choosing Custom from
                // it opens a separate screen through the feature's news.
                UiEvent.RepetitionTypeClicked -> AddEditEventFeature.Wish.ShowRepetitionTypes
                UiEvent.RepetitionTypesHidden -> AddEditEventFeature.Wish.HideRepetitionTypes
                is UiEvent.RepetitionTypeChanged -> AddEditEventFeature.Wish.ChangeRepetitionType(uiEvent.repetitionType)
                UiEvent.AttendeeClicked -> AddEditEventFeature.Wish.ShowAttendees
                UiEvent.DealsClicked -> AddEditEventFeature.Wish.ShowDeals
                is UiEvent.LocationChanged -> AddEditEventFeature.Wish.ChangeLocation(uiEvent.location)
                is UiEvent.MeetingUrlChanged -> AddEditEventFeature.Wish.ChangeMeetingUrl(uiEvent.meetingUrl)
                is UiEvent.MeetingNotesChanged -> AddEditEventFeature.Wish.ChangeMeetingNotes(uiEvent.meetingNotes)
                is UiEvent.EventCreatingConfirmed -> AddEditEventFeature.Wish.ConfirmEventCreating(uiEvent.notifyAttendees)
                // Canceling the attendee-notification prompt only hides it; nothing is saved.
                UiEvent.EventCreatingCanceled -> AddEditEventFeature.Wish.CancelEventCreating
            }
        })
    }
}
