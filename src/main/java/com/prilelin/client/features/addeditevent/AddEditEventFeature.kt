/*
 * Runs the add/edit event form as an MVICore ActorReducerFeature. The Bootstrapper queues the
 * initial loads, and the Actor turns each Wish into a stream of Effects: either use-case calls or
 * single field changes. The Reducer folds each Effect into State, and NewsPublisher turns the
 * saved event and some wishes into News for navigation and analytics. State holds every form field
 * and the visibility of each picker and list, so the view can be drawn from it alone. Saving runs
 * through validation, an optional prompt about notifying attendees, then the create or update use
 * case, and every actor stream is observed on the Android main thread.
 */
package com.prilelin.client.features.addeditevent

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rrule.RecurrenceRule
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.AttendeeEntity
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.entities.EventRepetitionType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.domain.usecases.CreateEventUseCase
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetCalendarsUseCase
import com.prilelin.client.domain.usecases.UpdateEventUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Add/edit screen for an event (meeting). startDate and endDate hold the ISO date-times of a timed
 * event, startTime and endTime the ISO dates of an all-day one.
 */
class AddEditEventFeature(
    state: State,
    createEventUseCase: CreateEventUseCase,
    updateEventUseCase: UpdateEventUseCase,
    getActivityUseCase: GetActivityUseCase,
    getCalendarsUseCase: GetCalendarsUseCase
) : ActorReducerFeature<AddEditEventFeature.Wish, AddEditEventFeature.Effect, AddEditEventFeature.State, AddEditEventFeature.News>(
    initialState = state,
    bootstrapper = Bootstrapper(state.screenType),
    actor = Actor(createEventUseCase, updateEventUseCase, getActivityUseCase, getCalendarsUseCase),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * startDate, endDate, startTime and endTime have no defaults, so whoever builds the initial
     * State must supply all four; allDayEvent picks which pair is saved. activityId names the
     * activity to load on Edit and, together with backToDetails, where closing goes. eventId is
     * filled only from a loaded event and is required for an update.
     */
    data class State(
        val screenType: ScreenType,
        val activityId: String? = null,
        val eventId: String? = null,
        val name: String? = null,
        val description: String? = null,
        val calendars: List<CalendarEntity> = emptyList(),
        val calendar: CalendarEntity? = null,
        val startDate: String,
        val endDate: String,
        val startTime: String,
        val endTime: String,
        val allDayEvent: Boolean = false,
        val repetitionType: EventRepetitionType = EventRepetitionType.Nothing,
        val recurrenceRule: String? = null,
        val attendees: List<AttendeeEntity> = emptyList(),
        val deals: List<DealEntity> = emptyList(),
        val newDeals: List<NewDealEntity> = emptyList(),
        val location: String? = null,
        val meetingUrl: String? = null,
        val meetingNotes: String? = null,
        val startDatePickerVisible: Boolean = false,
        val startTimePickerVisible: Boolean = false,
        val endDatePickerVisible: Boolean = false,
        val endTimePickerVisible: Boolean = false,
        val calendarsVisible: Boolean = false,
        val repetitionTypesVisible: Boolean = false,
        val notifyAttendeesMessageVisible: Boolean = false,
        val backToDetails: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    /**
     * LoadEvent and LoadCalendars come from the Bootstrapper; the other wishes come from the
     * bindings, either from UI events or from chooser results.
     */
    sealed class Wish {
        object LoadEvent : Wish()
        object LoadCalendars : Wish()
        object CloseScreen : Wish()
        object SaveEvent : Wish()
        class ConfirmEventCreating(val notifyAttendees: Boolean) : Wish()
        object CancelEventCreating : Wish()
        class ChangeName(val name: String) : Wish()
        class ChangeDescription(val description: String) : Wish()
        object ShowCalendars : Wish()
        object HideCalendars : Wish()
        class ChangeCalendar(val calendar: CalendarEntity) : Wish()
        object ShowStartDatePicker : Wish()
        object ShowStartTimePicker : Wish()
        class ChangeStartDateTime(val dateTime: String, val allDayDate: String) : Wish()
        object HideStartPickers : Wish()
        object ShowEndDatePicker : Wish()
        object ShowEndTimePicker : Wish()
        class ChangeEndDateTime(val dateTime: String, val allDayDate: String) : Wish()
        object HideEndPickers : Wish()
        class ChangeAllDayEvent(val allDayEvent: Boolean) : Wish()
        object ShowRepetitionTypes : Wish()
        object HideRepetitionTypes : Wish()
        class ChangeRepetitionType(val repetitionType: EventRepetitionType) : Wish()
        class ChangeCustomRepetition(val recurrenceRule: RecurrenceRule) : Wish()
        object ShowAttendees : Wish()
        class ChangeAttendees(val contacts: List<RelatedContactEntity>) : Wish()
        object ShowDeals : Wish()
        class ChangeDeals(val deals: List<DealEntity>) : Wish()
        class ChangeLocation(val location: String) : Wish()
        class ChangeMeetingUrl(val meetingUrl: String) : Wish()
        class ChangeMeetingNotes(val meetingNotes: String) : Wish()
    }

    /**
     * NoEffect leaves State as it is but still lets NewsPublisher see the wish that caused it;
     * ClearErrors resets only the error.
     */
    sealed class Effect {
        object LoadingStarted : Effect()
        object LoadingFinished : Effect()
        class EventLoaded(val event: EventEntity) : Effect()
        class CalendarsLoaded(val calendars: List<CalendarEntity>) : Effect()
        class EventSaved(val event: EventEntity) : Effect()
        object NotifyAttendeesMessageShown : Effect()
        object NotifyAttendeesMessageHidden : Effect()
        class NameChanged(val name: String) : Effect()
        class DescriptionChanged(val description: String) : Effect()
        class CalendarsVisibilityChanged(val visible: Boolean) : Effect()
        class CalendarChanged(val calendar: CalendarEntity) : Effect()
        class StartPickersChanged(val dateVisible: Boolean, val timeVisible: Boolean) : Effect()
        class EndPickersChanged(val dateVisible: Boolean, val timeVisible: Boolean) : Effect()
        class StartDateTimeChanged(val dateTime: String, val allDayDate: String) : Effect()
        class EndDateTimeChanged(val dateTime: String, val allDayDate: String) : Effect()
        class AllDayEventChanged(val allDayEvent: Boolean) : Effect()
        class RepetitionTypesVisibilityChanged(val visible: Boolean) : Effect()
        class RepetitionChanged(val repetitionType: EventRepetitionType, val recurrenceRule: String?) : Effect()
        class AttendeesChanged(val attendees: List<AttendeeEntity>) : Effect()
        class DealsChanged(val deals: List<DealEntity>) : Effect()
        class LocationChanged(val location: String) : Effect()
        class MeetingUrlChanged(val meetingUrl: String) : Effect()
        class MeetingNotesChanged(val meetingNotes: String) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        object NoEffect : Effect()
    }

    /**
     * EventSaved carries the screen type so analytics can tell a create from an edit, and the
     * chooser news carry the current selection.
     */
    sealed class News {
        class EventSaved(val event: EventEntity, val screenType: ScreenType) : News()
        object CloseScreenClicked : News()
        class NavigateBackClicked(val activityId: String) : News()
        class ChooseContactsClicked(val contacts: List<RelatedContactEntity>) : News()
        class ChooseDealsClicked(val deals: List<DealEntity>) : News()
        object CustomRepetitionClicked : News()
    }

    /**
     * Calendars are always loaded; an Edit screen loads its event too.
     */
    class Bootstrapper(private val screenType: ScreenType) : () -> Observable<Wish> {
        /**
         * LoadCalendars is queued before LoadEvent. LoadEvent also fetches calendars itself, so an
         * Edit screen fetches them twice and the second CalendarsLoaded arrives right before
         * EventLoaded.
         */
        override fun invoke(): Observable<Wish> =
            if (screenType == ScreenType.Edit) Observable.just(Wish.LoadCalendars, Wish.LoadEvent)
            else Observable.just(Wish.LoadCalendars)
    }

    class Actor(
        private val createEventUseCase: CreateEventUseCase,
        private val updateEventUseCase: UpdateEventUseCase,
        private val getActivityUseCase: GetActivityUseCase,
        private val getCalendarsUseCase: GetCalendarsUseCase
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Most field changes become one synchronous effect, while LoadEvent and the saves wrap use
         * cases and emit LoadingStarted first. Every stream then passes through onError with
         * ClearErrors and a mapper to ErrorOccurred, and is observed on the main thread so the
         * reducer receives effects there.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                // With no activityId nothing loads. After a 300 ms delay the activity is fetched.
                // If it has an event, calendars are fetched again and CalendarsLoaded is emitted
                // before EventLoaded, because the reducer looks the event's calendar up in
                // state.calendars. An activity without an event emits only LoadingFinished. Trace:
                // LoadingStarted, then after the fetches CalendarsLoaded and EventLoaded, which
                // also clears isLoading.
                Wish.LoadEvent -> state.activityId?.let { activityId ->
                    getActivityUseCase(activityId).toObservable()
                        .delay(300, TimeUnit.MILLISECONDS)
                        .flatMap { activity ->
                            activity.details.event?.let { event ->
                                getCalendarsUseCase().toObservable()
                                    .flatMap { calendars ->
                                        Observable.just<Effect>(Effect.CalendarsLoaded(calendars), Effect.EventLoaded(event))
                                    }
                            } ?: just(Effect.LoadingFinished)
                        }
                        .startWith(Effect.LoadingStarted)
                } ?: noEffect()
                // Raises no loading flag; the result replaces the calendar list and may pick a
                // default calendar in the reducer.
                Wish.LoadCalendars -> getCalendarsUseCase().toObservable()
                    .map<Effect> { Effect.CalendarsLoaded(it) }
                // ConfirmEventCreating, the answer to the prompt, hides the prompt first and then
                // creates the event with the chosen notify flag, so its stream is
                // NotifyAttendeesMessageHidden, LoadingStarted, EventSaved.
                Wish.SaveEvent -> saveEvent(state)
                is Wish.ConfirmEventCreating -> createEvent(state, wish.notifyAttendees)
                    .startWith(Effect.NotifyAttendeesMessageHidden)
                Wish.CancelEventCreating -> just(Effect.NotifyAttendeesMessageHidden)
                is Wish.ChangeName -> just(Effect.NameChanged(wish.name))
                is Wish.ChangeDescription -> just(Effect.DescriptionChanged(wish.description))
                Wish.ShowCalendars -> just(Effect.CalendarsVisibilityChanged(true))
                Wish.HideCalendars -> just(Effect.CalendarsVisibilityChanged(false))
                is Wish.ChangeCalendar -> just(Effect.CalendarChanged(wish.calendar))
                // Showing one picker of a pair hides the other, so at most one of date and time is
                // open at a time; the hide wishes close both.
                Wish.ShowStartDatePicker -> just(Effect.StartPickersChanged(dateVisible = true, timeVisible = false))
                Wish.ShowStartTimePicker -> just(Effect.StartPickersChanged(dateVisible = false, timeVisible = true))
                is Wish.ChangeStartDateTime -> just(Effect.StartDateTimeChanged(wish.dateTime, wish.allDayDate))
                Wish.HideStartPickers -> just(Effect.StartPickersChanged(dateVisible = false, timeVisible = false))
                Wish.ShowEndDatePicker -> just(Effect.EndPickersChanged(dateVisible = true, timeVisible = false))
                Wish.ShowEndTimePicker -> just(Effect.EndPickersChanged(dateVisible = false, timeVisible = true))
                is Wish.ChangeEndDateTime -> just(Effect.EndDateTimeChanged(wish.dateTime, wish.allDayDate))
                Wish.HideEndPickers -> just(Effect.EndPickersChanged(dateVisible = false, timeVisible = false))
                is Wish.ChangeAllDayEvent -> just(Effect.AllDayEventChanged(wish.allDayEvent))
                Wish.ShowRepetitionTypes -> just(Effect.RepetitionTypesVisibilityChanged(true))
                Wish.HideRepetitionTypes -> just(Effect.RepetitionTypesVisibilityChanged(false))
                // A custom repetition is built on its own screen and comes back through
                // ChangeCustomRepetition; the other types have a fixed rule.
                is Wish.ChangeRepetitionType -> when (wish.repetitionType) {
                    // Custom only closes the list and keeps the current rule and type; the built
                    // rule returns later as ChangeCustomRepetition and is stored as its toString
                    // text.
                    EventRepetitionType.Custom -> just(Effect.RepetitionTypesVisibilityChanged(false))
                    else -> just(Effect.RepetitionChanged(wish.repetitionType, wish.repetitionType.toRecurrenceRule()))
                }
                is Wish.ChangeCustomRepetition ->
                    just(Effect.RepetitionChanged(EventRepetitionType.Custom, wish.recurrenceRule.toString()))
                is Wish.ChangeAttendees -> just(Effect.AttendeesChanged(wish.contacts.map { AttendeeEntity(it) }))
                is Wish.ChangeDeals -> just(Effect.DealsChanged(wish.deals))
                is Wish.ChangeLocation -> just(Effect.LocationChanged(wish.location))
                is Wish.ChangeMeetingUrl -> just(Effect.MeetingUrlChanged(wish.meetingUrl))
                is Wish.ChangeMeetingNotes -> just(Effect.MeetingNotesChanged(wish.meetingNotes))
                // These change nothing in State; NoEffect lets NewsPublisher turn them into close
                // or chooser news.
                Wish.CloseScreen,
                Wish.ShowAttendees,
                Wish.ShowDeals -> noEffect()
            }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * A name and a calendar are required. A new event with attendees first asks whether they
         * should be notified; the answer comes back as ConfirmEventCreating.
         */
        private fun saveEvent(state: State): Observable<Effect> =
            when {
                // A failed check shows ValidationError and clears it again after 3 seconds:
                // startWith emits ErrorOccurred first, then ClearErrors follows when the timer
                // fires. A name of only spaces fails here too.
                state.name.isNullOrBlank() || state.calendar == null ->
                    Observable.timer(3L, TimeUnit.SECONDS).map<Effect> { Effect.ClearErrors }
                        .startWith(Effect.ErrorOccurred(ValidationError()))
                // Any screen type other than Edit counts as new here, so an Add screen with
                // attendees only shows the prompt and creates nothing yet.
                state.screenType != ScreenType.Edit && state.attendees.isNotEmpty() ->
                    just(Effect.NotifyAttendeesMessageShown)
                // With no attendees there is nobody to notify, so notifyAttendees is false.
                state.screenType != ScreenType.Edit -> createEvent(state, notifyAttendees = false)
                else -> updateEvent(state)
            }

        /**
         * Sends the all-day dates (startTime, endTime) or the timed date-times (startDate,
         * endDate) depending on allDayEvent, along with the trimmed name; empty optional texts are
         * sent as null. With no calendar it emits NoEffect instead of calling the use case.
         * Otherwise it emits LoadingStarted, then EventSaved with the created event.
         */
        private fun createEvent(state: State, notifyAttendees: Boolean): Observable<Effect> {
            val calendar = state.calendar ?: return noEffect()
            return createEventUseCase(
                calendarId = calendar.calendarId,
                name = state.name.orEmpty().trim(),
                startDateTime = if (state.allDayEvent) state.startTime else state.startDate,
                endDateTime = if (state.allDayEvent) state.endTime else state.endDate,
                recurrenceRule = state.recurrenceRule,
                isAllDayEvent = state.allDayEvent,
                attendee = state.attendees,
                notifyAttendees = notifyAttendees,
                description = state.description.takeIf { !it.isNullOrEmpty() },
                location = state.location.takeIf { !it.isNullOrEmpty() },
                meetingUrl = state.meetingUrl.takeIf { !it.isNullOrEmpty() },
                meetingNotes = state.meetingNotes.takeIf { !it.isNullOrEmpty() },
                relatedDeals = state.deals,
                relatedNewDeals = state.newDeals
            )
                .toObservable()
                .map<Effect> { Effect.EventSaved(it) }
                .startWith(Effect.LoadingStarted)
        }

        /**
         * Same mapping as createEvent but with no notify flag. It needs both a calendar and the
         * eventId of a loaded event; without either it emits NoEffect, so nothing is saved and no
         * error is shown.
         */
        private fun updateEvent(state: State): Observable<Effect> {
            val calendar = state.calendar ?: return noEffect()
            val eventId = state.eventId ?: return noEffect()
            return updateEventUseCase(
                eventId = eventId,
                calendarId = calendar.calendarId,
                name = state.name.orEmpty().trim(),
                startDateTime = if (state.allDayEvent) state.startTime else state.startDate,
                endDateTime = if (state.allDayEvent) state.endTime else state.endDate,
                recurrenceRule = state.recurrenceRule,
                isAllDayEvent = state.allDayEvent,
                attendee = state.attendees,
                description = state.description.takeIf { !it.isNullOrEmpty() },
                location = state.location.takeIf { !it.isNullOrEmpty() },
                meetingUrl = state.meetingUrl.takeIf { !it.isNullOrEmpty() },
                meetingNotes = state.meetingNotes.takeIf { !it.isNullOrEmpty() },
                relatedDeals = state.deals,
                relatedNewDeals = state.newDeals
            )
                .toObservable()
                .map<Effect> { Effect.EventSaved(it) }
                .startWith(Effect.LoadingStarted)
        }

        /**
         * Nothing and Custom give no fixed rule. Any other type becomes a FREQ part built from its
         * constant name in upper case, so a constant named Weekly would give FREQ=WEEKLY.
         */
        private fun EventRepetitionType.toRecurrenceRule(): String? =
            when (this) {
                EventRepetitionType.Nothing,
                EventRepetitionType.Custom -> null
                else -> "FREQ=${name.uppercase()}"
            }

        private fun just(effect: Effect): Observable<Effect> = Observable.just(effect)

        /**
         * A NoEffect item rather than an empty stream, so the wish still reaches NewsPublisher.
         */
        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
    }

    /**
     * Loading starts on LoadingStarted and ends on LoadingFinished, EventLoaded, EventSaved or
     * ErrorOccurred.
     */
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.LoadingStarted -> state.copy(isLoading = true)
                Effect.LoadingFinished -> state.copy(isLoading = false)
                is Effect.EventLoaded -> effect.event.let { event ->
                    val start = if (event.allDayEvent) event.baseOccurrence.fullDate?.allDate
                    else event.baseOccurrence.dateTime?.startDateTime
                    // For an all-day event the dates go into startTime and endTime and the timed
                    // fields keep their values; for a timed event it is the other way round. A
                    // missing date or date-time keeps the current value.
                    val end = if (event.allDayEvent) event.baseOccurrence.fullDate?.allDateEnd
                    else event.baseOccurrence.dateTime?.endDateTime
                    // The calendar is looked up in the list already in State; if it is not found,
                    // the current calendar, possibly the default from CalendarsLoaded, stays. Any
                    // non-empty recurrence rule shows as Custom, so a loaded FREQ=DAILY appears as
                    // Custom rather than as a fixed type.
                    state.copy(
                        eventId = event.id,
                        name = event.summary,
                        description = event.description,
                        calendar = state.calendars.firstOrNull { it.calendarId == event.calendarId } ?: state.calendar,
                        startDate = if (event.allDayEvent) state.startDate else start ?: state.startDate,
                        endDate = if (event.allDayEvent) state.endDate else end ?: state.endDate,
                        startTime = if (event.allDayEvent) start ?: state.startTime else state.startTime,
                        endTime = if (event.allDayEvent) end ?: state.endTime else state.endTime,
                        allDayEvent = event.allDayEvent,
                        recurrenceRule = event.recurrenceRule,
                        repetitionType = if (event.recurrenceRule.isNullOrEmpty()) EventRepetitionType.Nothing
                        else EventRepetitionType.Custom,
                        attendees = event.attendee,
                        deals = event.relatedDeals,
                        newDeals = event.relatedNewDeals,
                        location = event.location,
                        meetingUrl = event.meetingUrl,
                        meetingNotes = event.meetingNotes,
                        isLoading = false
                    )
                }
                // A new event starts in the first calendar the person can write to.
                is Effect.CalendarsLoaded -> state.copy(
                    calendars = effect.calendars,
                    calendar = state.calendar ?: effect.calendars.firstOrNull { !it.eventsReadOnly }
                )
                is Effect.EventSaved -> state.copy(isLoading = false)
                // The prompt is shown only from saveEvent and hidden by either answer.
                Effect.NotifyAttendeesMessageShown -> state.copy(notifyAttendeesMessageVisible = true)
                Effect.NotifyAttendeesMessageHidden -> state.copy(notifyAttendeesMessageVisible = false)
                is Effect.NameChanged -> state.copy(name = effect.name)
                is Effect.DescriptionChanged -> state.copy(description = effect.description)
                is Effect.CalendarsVisibilityChanged -> state.copy(calendarsVisible = effect.visible)
                is Effect.CalendarChanged -> state.copy(calendar = effect.calendar, calendarsVisible = false)
                is Effect.StartPickersChanged -> state.copy(
                    startDatePickerVisible = effect.dateVisible,
                    startTimePickerVisible = effect.timeVisible
                )
                is Effect.EndPickersChanged -> state.copy(
                    endDatePickerVisible = effect.dateVisible,
                    endTimePickerVisible = effect.timeVisible
                )
                is Effect.StartDateTimeChanged -> state.copy(startDate = effect.dateTime, startTime = effect.allDayDate)
                is Effect.EndDateTimeChanged -> state.copy(endDate = effect.dateTime, endTime = effect.allDayDate)
                is Effect.AllDayEventChanged -> state.copy(allDayEvent = effect.allDayEvent)
                is Effect.RepetitionTypesVisibilityChanged -> state.copy(repetitionTypesVisible = effect.visible)
                is Effect.RepetitionChanged -> state.copy(
                    repetitionType = effect.repetitionType,
                    recurrenceRule = effect.recurrenceRule,
                    repetitionTypesVisible = false
                )
                is Effect.AttendeesChanged -> state.copy(attendees = effect.attendees)
                is Effect.DealsChanged -> state.copy(deals = effect.deals)
                is Effect.LocationChanged -> state.copy(location = effect.location)
                is Effect.MeetingUrlChanged -> state.copy(meetingUrl = effect.meetingUrl)
                is Effect.MeetingNotesChanged -> state.copy(meetingNotes = effect.meetingNotes)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                // Clears the error but leaves isLoading as it is.
                Effect.ClearErrors -> state.copy(error = null)
                Effect.NoEffect -> state
            }
    }

    /**
     * Evaluated for each effect, together with the wish that caused it and the state after
     * reducing. The first matching case wins, so an EventSaved effect always yields EventSaved
     * news.
     */
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                effect is Effect.EventSaved -> News.EventSaved(effect.event, state.screenType)
                // Goes back to the details of activityId only when backToDetails is set and an
                // activityId exists; otherwise the screen just closes.
                wish is Wish.CloseScreen ->
                    if (state.backToDetails && state.activityId != null) News.NavigateBackClicked(state.activityId)
                    else News.CloseScreenClicked
                // Attendees are turned back into related contacts for the chooser: contactId
                // becomes the id, and attendee.id fills the email list and stands in for a missing
                // name.
                wish is Wish.ShowAttendees -> News.ChooseContactsClicked(
                    state.attendees.map { attendee ->
                        RelatedContactEntity(
                            id = attendee.contactId,
                            name = attendee.name ?: attendee.id,
                            avatarUrl = attendee.avatarUrl,
                            email = listOf(attendee.id)
                        )
                    }
                )
                wish is Wish.ShowDeals -> News.ChooseDealsClicked(state.deals)
                // Pairs with the actor, which only closes the list for Custom; this news opens the
                // screen that builds the rule.
                wish is Wish.ChangeRepetitionType && wish.repetitionType == EventRepetitionType.Custom ->
                    News.CustomRepetitionClicked
                else -> null
            }
    }
}
