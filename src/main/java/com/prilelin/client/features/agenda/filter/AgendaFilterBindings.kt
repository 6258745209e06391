/*
 * Wires an MVICore agenda filter feature to its view, to a shared event bus and to navigation.
 * Shared events that arrive under inEventId become wishes. FilterUpdated news is both published
 * under outEventId and turned into a close-screen navigation event. Choose-users and choose-tags
 * news navigate with inEventId, so the chooser's result returns through the listener registered in
 * init. The init bindings exist from construction; setup adds the view bindings and needs a view,
 * so it must be called once the view exists.
 */
package com.prilelin.client.features.agenda.filter

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseTagsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseUsersSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateAgendaFilterShareEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener

class AgendaFilterBindings(
        lifecycleOwner: LifecycleOwner,
        private val feature: AgendaFilterFeature,
        sharedFeature: SharedFeature,
        inEventId: String,
        outEventId: String,
        coordinator: Coordinator
) : AndroidBindings<AgendaFilterView>(lifecycleOwner) {
    init {
        // Only results from the user and tag choosers become wishes; any other props map to null
        // and nothing is sent to the feature.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, props ->
            when (props) {
                is ChooseUsersSharedEvent -> AgendaFilterFeature.Wish.ChangeAssignedTo(props.users)
                is ChooseTagsSharedEvent -> AgendaFilterFeature.Wish.ChangeTags(props.tags)
                else -> null
            }?.let { feature.accept(it) }
        }

        // Every news item other than FilterUpdated maps to null, which the binder does not
        // deliver, so only filter updates reach the shared feature.
        binder.bind(feature.news to sharedFeature using { news ->
            if (news is AgendaFilterFeature.News.FilterUpdated) {
                // outEventId tags the event so that whoever opened this screen can recognise the
                // updated filter.
                UpdateAgendaFilterShareEvent(outEventId, news.filter)
            } else null
        })

        // A FilterUpdated news item drives both this binding and the one above, so one update
        // publishes the filter and also closes the screen.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                is AgendaFilterFeature.News.FilterUpdated -> AgendaFilterNavigationEvent.CloseScreenClicked
                is AgendaFilterFeature.News.ChooseUsersClicked -> AgendaFilterNavigationEvent.ChooseUsersClicked(news.users, inEventId)
                is AgendaFilterFeature.News.ChooseTagsClicked -> AgendaFilterNavigationEvent.ChooseTagsClicked(news.tags, inEventId)
                else -> null
            }
        })
    }

    override fun setup(view: AgendaFilterView) {
        // With a null filter every flag is false, tags is empty and no calendar is marked
        // selected. assignedTo looks only at the first id: for assignedTo [7, 9] the user whose
        // userId is 7 is shown, or null if state.users has no such user. Phone calendars are
        // compared by toString, so a filter entry 12 matches calendarId "12".
        binder.bind(feature to view using { state ->
            AgendaFilterView.ViewModel(
                    showNimbleCalendar = state.filter?.calendars?.isNotEmpty() == true,
                    showPhoneCalendar = state.filter?.phoneAccounts?.isNotEmpty() == true,
                    showTasks = state.filter?.showTasks == true,
                    showCalls = state.filter?.showCalls == true,
                    showEvents = state.filter?.showEvents == true,
                    showCustomActivities = state.filter?.showCustom == true,
                    assignedTo = state.users.firstOrNull { it.userId == state.filter?.assignedTo?.firstOrNull() },
                    tags = state.filter?.taggedWith ?: emptyList(),
                    calendars = state.calendars.map { it to (state.filter?.calendars?.any { c -> c == it.calendarId } == true) },
                    phoneCalendars = state.phoneCalendars.map { it to (state.filter?.phoneCalendars?.any { c -> c.toString() == it.calendarId} == true) },
                    isLoading = state.isLoading,
                    emptyCalendarsMessageVisible = state.emptyCalendarsMessageVisible,
                    error = state.error
            )
        })

        // This when has no else branch, so a new UiEvent subtype cannot compile until it gets a
        // branch here.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                AgendaFilterView.UiEvent.BackClicked -> AgendaFilterFeature.Wish.CloseScreen
                AgendaFilterView.UiEvent.AssignedToClicked -> AgendaFilterFeature.Wish.ShowUsers
                AgendaFilterView.UiEvent.TaggedWithClicked -> AgendaFilterFeature.Wish.ShowTags
                is AgendaFilterView.UiEvent.ShowNimbleCalendarChanged -> AgendaFilterFeature.Wish.ChangeShowNimbleCalendar(uiEvent.value)
                is AgendaFilterView.UiEvent.ShowPhoneCalendarChanged -> AgendaFilterFeature.Wish.ChangeShowPhoneCalendar(uiEvent.value)
                is AgendaFilterView.UiEvent.CalendarClicked -> AgendaFilterFeature.Wish.ChooseCalendar(uiEvent.calendar, uiEvent.isSelected)
                is AgendaFilterView.UiEvent.PhoneCalendarClicked -> AgendaFilterFeature.Wish.ChoosePhoneCalendar(uiEvent.calendar, uiEvent.isSelected)
                is AgendaFilterView.UiEvent.ShowTasksChanged -> AgendaFilterFeature.Wish.ChangeShowTasks(uiEvent.value)
                is AgendaFilterView.UiEvent.ShowCallsChanged -> AgendaFilterFeature.Wish.ChangeShowCalls(uiEvent.value)
                is AgendaFilterView.UiEvent.ShowEventsChanged -> AgendaFilterFeature.Wish.ChangeShowEvents(uiEvent.value)
                is AgendaFilterView.UiEvent.ShowCustomActivitiesChanged -> AgendaFilterFeature.Wish.ChangeShowCustomActivities(uiEvent.value)
                AgendaFilterView.UiEvent.EmptyCalendarsMessageCanceled -> AgendaFilterFeature.Wish.HideEmptyCalendarsMessage
            }
        })
    }
}
