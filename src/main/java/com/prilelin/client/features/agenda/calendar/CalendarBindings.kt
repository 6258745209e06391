/*
 * Connects the calendar feature to its view, to the shared event bus and to the navigation
 * coordinator. At construction it turns shared events into feature wishes and feature news into
 * navigation events tagged with inEventId. In setup it turns each feature state into a view model
 * holding a flat list of day headers and rows, and turns view UI events back into wishes. The
 * feature is the hub: wishes flow into it from the bus and the view, and state and news flow out
 * of it.
 */
package com.prilelin.client.features.agenda.calendar

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.DeleteActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.RefreshDataSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateActivitiesSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateAgendaFilterShareEvent
import com.prilelin.client.common.sharedfeature.events.UpdateCallSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateEventSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateTaskSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.datetime.getEndOfDayMillis
import com.prilelin.client.domain.datetime.getStartOfDayMillis
import com.prilelin.client.domain.datetime.parseLocalDateTime
import com.prilelin.client.domain.datetime.parseLocalEventDateTime
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.features.agenda.ActivityItem
import com.prilelin.client.features.agenda.EmptyItem
import com.prilelin.client.features.agenda.HeaderItem
import com.prilelin.client.features.agenda.PhoneEventItem
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * inEventId is used twice: as the id this screen listens on for shared events, and as the tag on
 * every navigation event it sends.
 */
class CalendarBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: CalendarFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    coordinator: Coordinator
) : AndroidBindings<CalendarView>(lifecycleOwner) {

    init {
        // All activity change and delete events collapse into one full LoadActivities reload
        // rather than a patch of the affected item. Unknown events map to null, and the safe call
        // skips them, so only the listed events reach the feature. The listener is tied to
        // lifecycleOwner.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateAgendaFilterShareEvent -> CalendarFeature.Wish.UpdateFilter(event.filter)
                is UpdateActivitiesSharedEvent,
                is UpdateTaskSharedEvent,
                is UpdateEventSharedEvent,
                is UpdateCallSharedEvent,
                is UpdateActivitySharedEvent,
                is DeleteActivitySharedEvent -> CalendarFeature.Wish.LoadActivities
                is RefreshDataSharedEvent -> CalendarFeature.Wish.RefreshData
                else -> null
            }?.also(feature::accept)
        }
        // The when has no else branch and is used as a value, so it must cover every News case; a
        // new News type needs its own navigation branch here.
        binder.bind(feature.news to coordinator using { news: CalendarFeature.News ->
            //We call coordinator when we get news from feature
            when (news) {
                is CalendarFeature.News.AddTaskClicked -> CalendarNavigationEvent.AddTaskClicked(news.date, inEventId)
                is CalendarFeature.News.AddEventClicked -> CalendarNavigationEvent.AddEventClicked(news.date, inEventId)
                is CalendarFeature.News.AddCallClicked -> CalendarNavigationEvent.AddCallClicked(news.date, inEventId)
                is CalendarFeature.News.AddCustomActivityClicked -> CalendarNavigationEvent.AddCustomActivityClicked(news.date, news.typeId, inEventId)
                is CalendarFeature.News.ShowActivityClicked -> CalendarNavigationEvent.ShowActivityClicked(news.activity, inEventId)
                is CalendarFeature.News.ShowPhoneEventClicked -> CalendarNavigationEvent.ShowPhoneEventClicked(news.phoneEvent, inEventId)
            }
        })
    }

    /**
     * Unlike the init bindings, these bindings need the view instance, so they are made only once
     * a view is passed in.
     */
    override fun setup(view: CalendarView) {
        //Here we bind feature state to the view
        binder.bind(feature to view using { state: CalendarFeature.State ->
            val currentDate = Date().time
            // Both bounds are snapped to whole days, so a range from day A to day B covers all of
            // A through the last millisecond of B.
            val startDate = getStartOfDayMillis(parseLocalDateTime(state.startDate)?.time)
            val endDate = getEndOfDayMillis(parseLocalDateTime(state.endDate)?.time)
            // One day is 86,400,000 ms, the step between the starts of consecutive days.
            val daysInMillis = TimeUnit.DAYS.toMillis(1)
            val list = mutableListOf<CalendarListItem>()
            // Each i is the start of one day. For a start at midnight S and an end at the end of
            // day S+2d, i takes the values S, S+1d and S+2d; S+3d lies past the end. i serves as
            // both the row id and the time for every item of that day.
            for (i in startDate..endDate step daysInMillis) {
                list.add(HeaderItem("$i", i))
                // An activity is kept if its agenda time falls in [i, i+1 day). An unparseable
                // time falls back to now, so it lands on today. A multi-day all-day Event is also
                // kept on every day from allDate to allDateEnd, both ends inclusive, because
                // allDate != allDateEnd and i lies between them.
                val activities = state.activities
                    .filter { a ->
                        (i <= (parseLocalDateTime(a.agendaTimestamp)?.time ?: currentDate)
                                && (i + daysInMillis) > (parseLocalDateTime(a.agendaTimestamp)?.time ?: currentDate))
                                || (ActivityType.fromString(a.activityType.typeId) == ActivityType.Event
                                && a.details.event?.allDayEvent ?: false
                                && a.details.event?.baseOccurrence?.fullDate?.allDate != a.details.event?.baseOccurrence?.fullDate?.allDateEnd
                                && i >= (parseLocalDateTime(a.details.event?.baseOccurrence?.fullDate?.allDate)?.time ?: currentDate)
                                && i <= (parseLocalDateTime(a.details.event?.baseOccurrence?.fullDate?.allDateEnd)?.time ?: currentDate))
                    }
                    .map { a ->
                        //assign the calendar color to the event
                        if (ActivityType.fromString(a.activityType.typeId) == ActivityType.Event) {
                            // Events take the color of the calendar whose id matches. If no
                            // calendar matches, they fall back to a fixed hex color string.
                            val color = state.calendars.firstOrNull { c -> c.calendarId == a.details.event?.calendarId }?.color
                                ?: "F2A84B"
                            // The color goes onto a copied event inside a copied activity, so
                            // state.activities itself is left unchanged.
                            val updatedEvent = a.details.event?.copy(calendarColor = color)
                            ActivityItem(
                                "$i",
                                a.copy(details = a.details.copy(event = updatedEvent)),
                                i
                            )
                        } else {
                            // Activities that are not Events are passed through without a color.
                            ActivityItem("$i", a, i)
                        }
                    }

                // Phone events are matched to day i much as activities are, with falls-back-to-now
                // for unparseable dates.
                val phoneEvents = state.phoneEvents
                    .filter {
                        // All-day phone events use a half-open span: shown while allDate <= i <
                        // allDateEnd. An event from day 3 midnight to day 4 midnight shows only on
                        // day 3, unlike the inclusive end used for activity events.
                        if (it.allDayEvent) {
                            (parseLocalEventDateTime(it.baseOccurrence.fullDate?.allDate)?.time
                                ?: currentDate) <= i && (parseLocalEventDateTime(it.baseOccurrence.fullDate?.allDateEnd)?.time
                                ?: currentDate) > i
                        } else {
                            // Timed phone events are placed only on the day their start falls in,
                            // even if they run past midnight.
                            i <= (parseLocalEventDateTime(it.baseOccurrence.dateTime?.startDateTime)?.time
                                ?: currentDate)
                                    && (i + daysInMillis) > (parseLocalEventDateTime(it.baseOccurrence.dateTime?.startDateTime)?.time
                                ?: currentDate)
                        }

                    }
                    .map { e ->
                        PhoneEventItem(
                            id = (if (e.allDayEvent) e.baseOccurrence.fullDate?.allDate else e.baseOccurrence.dateTime?.startDateTime)
                                ?: "",
                            event = e.copy(calendarColor = state.phoneCalendars.firstOrNull { c -> c.calendarId == e.calendarId }?.color
                                ?: "F2A84B"),
                            timeMillis = i
                        )
                    }

                // A day with no rows still gets an EmptyItem, so every header is followed by at
                // least one item.
                if (activities.isEmpty() && phoneEvents.isEmpty()) {
                    list.add(EmptyItem("$i", i))
                } else {
                    // Activities are listed before phone events within a day, each group in the
                    // order of its source list.
                    list.addAll(activities + phoneEvents)
                }
            }
            // Only items is computed here; all other fields come straight from the state.
            CalendarView.ViewModel(
                selectedDate = state.selectedDate,
                currentDate = state.currentDate,
                items = list,
                addNewActivityMenuVisible = state.addNewActivityMenuVisible,
                activityTypes = state.activityTypes,
                isLoading = state.isLoading,
                isLoadingMoreTop = state.isLoadingMoreTop,
                isLoadingMoreBottom = state.isLoadingMoreBottom,
                error = state.error
            )
        })
        //here we convert ui events to feature wishes
        binder.bind(view to feature using { event: CalendarView.UiEvent ->
            when (event) {
                // Resuming the screen asks for the same refresh as a RefreshDataSharedEvent.
                CalendarView.UiEvent.ScreenResumed -> CalendarFeature.Wish.RefreshData
                is CalendarView.UiEvent.AddNewActivityClicked -> CalendarFeature.Wish.ShowAddNewActivityMenu(event.date)
                // Cancelling only hides the menu opened by AddNewActivityClicked with its date.
                CalendarView.UiEvent.AddNewActivityCanceled -> CalendarFeature.Wish.HideAddNewActivityMenu
                // The add wishes carry no date, although the News that leads to navigation carries
                // one, so that date is not taken from these wishes.
                CalendarView.UiEvent.AddTaskClicked -> CalendarFeature.Wish.AddTask
                CalendarView.UiEvent.AddEventClicked -> CalendarFeature.Wish.AddEvent
                CalendarView.UiEvent.AddCallClicked -> CalendarFeature.Wish.AddCall
                is CalendarView.UiEvent.AddCustomActivityClicked -> CalendarFeature.Wish.AddCustomActivity(event.typeId)
                is CalendarView.UiEvent.ActivityClicked -> CalendarFeature.Wish.ShowActivity(event.activity, event.date)
                is CalendarView.UiEvent.PhoneEventClicked -> CalendarFeature.Wish.ShowPhoneEvent(event.phoneEvent, event.date)
                is CalendarView.UiEvent.LoadMoreTopDataRequested -> CalendarFeature.Wish.ChangeStartDate(event.date)
                is CalendarView.UiEvent.LoadMoreBottomDataRequested -> CalendarFeature.Wish.ChangeEndDate(event.date)
                is CalendarView.UiEvent.SelectedDateChanged -> CalendarFeature.Wish.ChangeSelectedDate(event.date)
                is CalendarView.UiEvent.ActivityCompletionClicked -> CalendarFeature.Wish.UpdateActivityCompletion(
                    activityId = event.activityId,
                    nestedActivityId = event.nestedActivityId,
                    activityType = event.activityType,
                    completedTime = event.completedTime
                )
                is CalendarView.UiEvent.ActivityImportanceClicked -> CalendarFeature.Wish.UpdateActivityImportance(
                    activityId = event.activityId,
                    nestedActivityId = event.nestedActivityId,
                    activityType = event.activityType,
                    isImportant = event.isImportant
                )
            }
        })
    }
}
