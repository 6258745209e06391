/*
 * Connects the Today agenda screen to its MVI feature, the shared event bus, the navigation
 * coordinator and analytics. On construction it turns shared events into feature wishes, and turns
 * feature news into navigation events and, for widget clicks, into analytics events. The caller
 * must then pass the view to setup, which maps each feature state into a TodayView.ViewModel and
 * maps the view's UI events back into wishes. The view model merges activities, with event colors
 * resolved, and phone events that fall on the agenda day into one list, alongside one widget entry
 * per widget type.
 */
package com.prilelin.client.features.agenda.today

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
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
import com.prilelin.client.domain.datetime.getStartOfDayMillis
import com.prilelin.client.domain.datetime.parseLocalDateTime
import com.prilelin.client.domain.datetime.parseLocalEventDateTime
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.TodayWidgetType
import com.prilelin.client.features.agenda.ActivityItem
import com.prilelin.client.features.agenda.PhoneEventItem
import com.prilelin.client.features.agenda.today.TodayFeature.News
import com.prilelin.client.features.agenda.today.TodayFeature.News.ShowActivityClicked
import com.prilelin.client.features.agenda.today.TodayFeature.News.ShowPhoneEventClicked
import com.prilelin.client.features.agenda.today.TodayFeature.News.WidgetClicked
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * inEventId both keys the shared event listener and is carried in every navigation event this
 * class emits.
 */
@Suppress("LongParameterList")
class TodayBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: TodayFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    coordinator: Coordinator,
    analyticsSender: AnalyticsSender
) : AndroidBindings<TodayView>(lifecycleOwner) {

    init {
        // A filter change updates the filter, and any update or deletion of an activity, task,
        // event or call reloads activities. A refresh request reloads all data, and any other
        // shared event maps to null, which the let skips.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateAgendaFilterShareEvent -> TodayFeature.Wish.UpdateFilter(event.filter)

                is UpdateActivitiesSharedEvent,
                is UpdateTaskSharedEvent,
                is UpdateEventSharedEvent,
                is UpdateCallSharedEvent,
                is UpdateActivitySharedEvent,
                is DeleteActivitySharedEvent -> TodayFeature.Wish.LoadActivities

                is RefreshDataSharedEvent -> TodayFeature.Wish.RefreshData
                else -> null
            }?.let { wish ->
                feature.accept(wish)
            }
        }

        // The when has no else branch, so adding a News subtype stops compiling until it gets a
        // navigation mapping here.
        binder.bind(feature.news to coordinator) { news: News ->
            when (news) {
                is ShowActivityClicked -> TodayNavigationEvent.ShowActivityClicked(news.activity, inEventId)
                is ShowPhoneEventClicked -> TodayNavigationEvent.ShowPhoneEventClicked(news.phoneEvent, inEventId)
                is WidgetClicked -> TodayNavigationEvent.WidgetClicked(news.type, news.user, inEventId)
            }
        }

        // Only widget clicks produce an analytics event; all other news map to null and send
        // nothing.
        binder.bind(feature.news to analyticsSender) { news: News ->
            when (news) {
                is WidgetClicked -> AnalyticsEvent.TodayWidgetOpened(news.type.toEventType())
                else -> null
            }
        }
    }

    override fun setup(view: TodayView) {
        binder.bind(feature to view) { state ->
            val now = Date().time
            val agendaStart = parseLocalDateTime(state.startDate)
            // Midnight of the agenda day in millis. It is the timeMillis of every item and the
            // start of the phone event day window.
            val filtrationDate = getStartOfDayMillis(agendaStart?.time)
            // 86,400,000 ms, the width of the window used for timed phone events.
            val day24 = TimeUnit.DAYS.toMillis(1)

            val agendaActivities =
                state.activities.map { activity ->
                    val timestamp = activity.agendaTimestamp.orEmpty()
                    // For events, the calendar color comes from the first calendar whose id
                    // matches the event's calendarId, else a fixed fallback color string. If the
                    // event details are null, they stay null. The item id is the agenda timestamp,
                    // or empty when there is none.
                    if (ActivityType.fromString(activity.activityType.typeId) == ActivityType.Event) {
                        ActivityItem(
                            id = timestamp,
                            activity =
                            activity.copy(
                                details =
                                activity.details.copy(
                                    event =
                                    activity.details.event?.copy(
                                        calendarColor = state.calendars.find
                                        { it.calendarId == activity.details.event?.calendarId }?.color
                                            ?: "F2A84B"
                                    )
                                )
                            ),
                            timeMillis = filtrationDate
                        )
                    } else {
                        // Non-event activities are passed through unchanged.
                        ActivityItem(
                            id = timestamp,
                            activity = activity,
                            timeMillis = filtrationDate
                        )
                    }
                }

            // Keep only phone events that fall on the agenda day
            val phoneEvents = state.phoneEvents.filter { event ->
                if (event.allDayEvent) {
                    // Elvis binds tighter than the comparisons, so an all-day event is kept when
                    // its start is at or before midnight and its end is after it. With midnight M,
                    // an event running from M to M+1 day is kept, but one that ended exactly at M
                    // is dropped.
                    parseLocalEventDateTime(event.baseOccurrence.fullDate?.allDate)?.time
                        ?: now <= filtrationDate &&
                            parseLocalEventDateTime(event.baseOccurrence.fullDate?.allDateEnd)?.time
                                ?: now > filtrationDate
                } else {
                    // A timed event is kept when its start lies in [filtrationDate,
                    // filtrationDate + 24h); an event starting at the next midnight belongs to the
                    // next day. A missing or unparsable start is treated as now.
                    filtrationDate <= parseLocalEventDateTime(event.baseOccurrence.dateTime?.startDateTime)?.time ?: now &&
                        filtrationDate + day24 > parseLocalEventDateTime(event.baseOccurrence.dateTime?.startDateTime)?.time ?: now
                }
            }

            val phoneEventItems = phoneEvents.map {
                // All-day events use their start date as id and timed events use their start
                // date-time; either is empty when absent. The color is looked up in the phone
                // calendars with the same fallback.
                PhoneEventItem(
                    id = if (it.allDayEvent) it.baseOccurrence.fullDate?.allDate.orEmpty() else
                        it.baseOccurrence.dateTime?.startDateTime.orEmpty(),
                    event = it.copy(
                        calendarColor = state.phoneCalendars.find { calendar -> calendar.calendarId == it.calendarId }?.color
                            ?: "F2A84B"
                    ),
                    timeMillis = filtrationDate
                )
            }

            // Activities come first, then phone events; nothing here sorts the combined list.
            val activityItems = agendaActivities + phoneEventItems

            // One item per TodayWidgetType entry, in enum order, so a type missing from the state
            // still shows with count "0". If several state widgets match a type, the first one
            // wins.
            val widgets = TodayWidgetType.entries.map { type ->
                val widget = state.widgets.find { TodayWidgetType.fromString(it.type) == type }
                TodayWidgetItem(
                    type = type,
                    count = widget?.count ?: "0"
                )
            }

            TodayView.ViewModel(
                widgets = widgets,
                items = activityItems,
                isLoading = state.isLoading,
                error = state.error
            )
        }

        // Resuming the screen always triggers a full data refresh. Click events carry their ids
        // and dates straight into the matching wishes.
        binder.bind(view to feature) { event: TodayView.UiEvent ->
            when (event) {
                is TodayView.UiEvent.ScreenResumed -> TodayFeature.Wish.RefreshData

                is TodayView.UiEvent.TodayWidgetClicked ->
                    TodayFeature.Wish.OpenWidget(type = event.type)

                is TodayView.UiEvent.ActivityClicked ->
                    TodayFeature.Wish.ShowActivity(activity = event.activity, date = event.date)

                is TodayView.UiEvent.PhoneEventClicked ->
                    TodayFeature.Wish.ShowPhoneEvent(phoneEvent = event.phoneEvent, date = event.date)

                is TodayView.UiEvent.ActivityCompletionClicked ->
                    TodayFeature.Wish.UpdateActivityCompletion(
                        activityId = event.activityId,
                        nestedActivityId = event.nestedActivityId,
                        activityType = event.activityType,
                        completedTime = event.completedTime
                    )

                is TodayView.UiEvent.ActivityImportanceClicked ->
                    TodayFeature.Wish.UpdateActivityImportance(
                        activityId = event.activityId,
                        nestedActivityId = event.nestedActivityId,
                        activityType = event.activityType,
                        isImportant = event.isImportant
                    )
            }
        }
    }
}
