/*
 * Runs the event details screen as an MVICore BaseFeature. wishToAction passes each Wish through
 * unchanged. Actor turns it into Effects delivered on the main thread, and Reducer folds each
 * Effect into State. PostProcessor may feed one more Wish back, and NewsPublisher builds one-off
 * News from the wish, the effect and the already reduced state. Bootstrapper starts the cycle with
 * a single LoadEvent. The event itself is kept in State together with fields that
 * Reducer.withEvent copies out of it, and the attendee getters derive the visible lists from those
 * copies.
 */
package com.prilelin.client.features.eventdetails

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.platform.deleteDetails
import com.prilelin.client.common.platform.loadDetails
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.AttendeeEntity
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NotificationType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.usecases.DeleteActivityUseCase
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetCalendarsUseCase
import com.prilelin.client.domain.usecases.ShowLocationUseCase
import com.prilelin.client.domain.usecases.ShowWebUrlUseCase
import com.prilelin.client.domain.usecases.UpdateMeetingDataUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Details of one event: a Nimble event loaded by its activity id, or a phone calendar event passed
 * in whole. Keeps the meeting URL and notes, deletes the event after confirmation and opens its
 * location, meeting, attendees and deals.
 */
class EventDetailsFeature(
    state: State,
    getActivityUseCase: GetActivityUseCase,
    getCalendarsUseCase: GetCalendarsUseCase,
    showLocationUseCase: ShowLocationUseCase,
    showWebUrlUseCase: ShowWebUrlUseCase,
    updateMeetingDataUseCase: UpdateMeetingDataUseCase,
    deleteActivityUseCase: DeleteActivityUseCase
) : BaseFeature<EventDetailsFeature.Wish,
        EventDetailsFeature.Wish,
        EventDetailsFeature.Effect,
        EventDetailsFeature.State,
        EventDetailsFeature.News>(
    initialState = state,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getActivityUseCase,
        getCalendarsUseCase,
        showLocationUseCase,
        showWebUrlUseCase,
        updateMeetingDataUseCase,
        deleteActivityUseCase
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    /**
     * eventId is the activity id the screen was opened with; event is the phone event when the
     * screen shows one, and later the loaded event. Attendees linked to a contact are the Nimble
     * ones; the lists hold only the attendees shown until "show more" is used.
     */
    data class State(
        val eventId: String,
        val event: EventEntity? = null,
        val notificationType: NotificationType? = null,
        val isPhoneEvent: Boolean = event != null,
        val name: String? = null,
        val calendar: CalendarEntity? = null,
        val description: String? = null,
        val createdDateTime: String? = null,
        val owner: UserEntity? = null,
        val startDateTime: String? = null,
        val endDateTime: String? = null,
        val isAllDayEvent: Boolean = false,
        val recurrenceRule: String? = null,
        val meetingUrl: String? = null,
        val meetingNotes: String? = null,
        val allNimbleAttendees: List<AttendeeEntity> = emptyList(),
        val allNotNimbleAttendees: List<AttendeeEntity> = emptyList(),
        val deals: List<DealEntity> = emptyList(),
        val newDeals: List<NewDealEntity> = emptyList(),
        val location: String? = null,
        val optionsMenuVisible: Boolean = false,
        val editMeetingUrlVisible: Boolean = false,
        val isMoreNimbleAttendeeShown: Boolean = false,
        val isMoreNotNimbleAttendeeShown: Boolean = false,
        val wantRemoveEvent: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    ) {
        /**
         * True only for more than MAX_SHOWN_ATTENDEES (3) entries. With exactly 3 attendees the
         * toggle stays hidden, because showing more would add nothing.
         */
        val showMoreNimbleAttendeeVisible: Boolean
            get() = allNimbleAttendees.size > MAX_SHOWN_ATTENDEES

        val showMoreNotNimbleAttendeeVisible: Boolean
            get() = allNotNimbleAttendees.size > MAX_SHOWN_ATTENDEES

        /**
         * Example: with 5 linked attendees and the flag false this returns the first 3. After
         * ShowMoreLessNimbleAttendees flips the flag it returns all 5. take returns a shorter list
         * whole, so 2 attendees give 2 in either case.
         */
        val nimbleAttendees: List<AttendeeEntity>
            get() = if (isMoreNimbleAttendeeShown) allNimbleAttendees else allNimbleAttendees.take(MAX_SHOWN_ATTENDEES)

        val notNimbleAttendees: List<AttendeeEntity>
            get() = if (isMoreNotNimbleAttendeeShown) allNotNimbleAttendees else allNotNimbleAttendees.take(MAX_SHOWN_ATTENDEES)
    }

    // Since wishToAction is identity, Actor, PostProcessor and NewsPublisher all receive the very
    // Wish object the view sent, and can match on its type and fields.
    sealed class Wish {
        object LoadEvent : Wish()
        class UpdateEvent(val event: EventEntity) : Wish()
        class UpdateMeetingNotes(val meetingNotes: String?) : Wish()
        object CloseScreen : Wish()
        object EditEvent : Wish()
        object DeleteEvent : Wish()
        object ConfirmEventRemoving : Wish()
        object CancelEventRemoving : Wish()
        object ShowOptionsMenu : Wish()
        object HideOptionsMenu : Wish()
        class ShowContact(val contactId: String) : Wish()
        class ShowLiveProfile(val email: String) : Wish()
        class ShowDeal(val activityId: String) : Wish()
        class ShowNewDeal(val activityId: String) : Wish()
        class ShowLocation(val location: String) : Wish()
        object CreateFollowUp : Wish()
        object OpenMeeting : Wish()
        object ShowMeetingNotes : Wish()
        object ShowEditingMeetingUrl : Wish()
        object CancelEditingMeetingUrl : Wish()
        class UpdateMeetingUrl(val url: String) : Wish()
        object ShowMoreLessNimbleAttendees : Wish()
        object ShowMoreLessNotNimbleAttendees : Wish()
    }

    // Show/hide pairs are one effect carrying a Boolean, which Reducer copies straight into the
    // matching State flag.
    sealed class Effect {
        object LoadingStarted : Effect()
        class EventLoaded(val event: EventEntity, val calendar: CalendarEntity?) : Effect()
        class EventSaved(val event: EventEntity) : Effect()
        object EventDeleted : Effect()
        class RemovingEventChanged(val wantRemoveEvent: Boolean) : Effect()
        class OptionsMenuChanged(val visible: Boolean) : Effect()
        class EditMeetingUrlChanged(val visible: Boolean) : Effect()
        object MoreNimbleAttendeesToggled : Effect()
        object MoreNotNimbleAttendeesToggled : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        object NoEffect : Effect()
    }

    // News are built by NewsPublisher from each wish/effect pair and are never stored in State.
    // They tell the host screen to navigate or react.
    sealed class News {
        class EventLoaded(val event: EventEntity) : News()
        class EventSaved(val event: EventEntity) : News()
        object EventDeleted : News()
        object BackClicked : News()
        class EditClicked(val activityId: String) : News()
        class ShowContactClicked(val contactId: String) : News()
        class ShowLiveProfileClicked(val email: String) : News()
        class ShowDealClicked(val activityId: String) : News()
        class ShowNewDealClicked(val activityId: String) : News()
        class CreateFollowUpClicked(val name: String, val attendees: List<AttendeeEntity>) : News()
        class ShowMeetingNotesClicked(val meetingNotes: String) : News()
    }

    // Invoked once when the feature is created, so the event is requested without any call from
    // the view.
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadEvent)
    }

    class Actor(
        private val getActivityUseCase: GetActivityUseCase,
        private val getCalendarsUseCase: GetCalendarsUseCase,
        private val showLocationUseCase: ShowLocationUseCase,
        private val showWebUrlUseCase: ShowWebUrlUseCase,
        private val updateMeetingDataUseCase: UpdateMeetingDataUseCase,
        private val deleteActivityUseCase: DeleteActivityUseCase
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Every branch goes through the same onError helper and is then moved to the Android main
         * thread. Reducer, PostProcessor and NewsPublisher therefore see effects there, whichever
         * thread a use case finishes on.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                Wish.LoadEvent -> loadEvent(state)
                is Wish.UpdateEvent -> Observable.just<Effect>(Effect.EventSaved(wish.event))
                is Wish.UpdateMeetingNotes -> updateMeetingData(state, state.meetingUrl, wish.meetingNotes)
                // Deleting first only asks for confirmation. wantRemoveEvent turns on, and nothing
                // is removed until ConfirmEventRemoving arrives.
                Wish.DeleteEvent -> Observable.just<Effect>(Effect.RemovingEventChanged(true))
                Wish.CancelEventRemoving -> Observable.just<Effect>(Effect.RemovingEventChanged(false))
                // The loaded event's id is preferred, and the id the screen was opened with is the
                // fallback when no event is held yet. deleteDetails is handed
                // RemovingEventChanged(false) and EventDeleted as its effects. EventDeleted later
                // becomes News.EventDeleted.
                Wish.ConfirmEventRemoving -> deleteActivityUseCase.deleteDetails(
                    state.event?.id ?: state.eventId, ActivityType.Event,
                    Effect.RemovingEventChanged(false), Effect.EventDeleted
                )
                Wish.ShowOptionsMenu -> Observable.just<Effect>(Effect.OptionsMenuChanged(true))
                Wish.HideOptionsMenu -> Observable.just<Effect>(Effect.OptionsMenuChanged(false))
                is Wish.ShowLocation -> showLocationUseCase(wish.location)
                    .andThen(Observable.just<Effect>(Effect.NoEffect))
                // A null or blank meeting URL does nothing. Otherwise the URL is opened and
                // NoEffect is emitted once the open completes.
                Wish.OpenMeeting -> state.meetingUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    showWebUrlUseCase(url).andThen(Observable.just<Effect>(Effect.NoEffect))
                } ?: noEffect()
                // The editor flag is also cleared by UpdateMeetingUrl. There startWith emits
                // EditMeetingUrlChanged(false) before the save request, so the editor closes even
                // if saving fails.
                Wish.ShowEditingMeetingUrl -> Observable.just<Effect>(Effect.EditMeetingUrlChanged(true))
                Wish.CancelEditingMeetingUrl -> Observable.just<Effect>(Effect.EditMeetingUrlChanged(false))
                is Wish.UpdateMeetingUrl -> updateMeetingData(state, wish.url, state.meetingNotes)
                    .startWith(Effect.EditMeetingUrlChanged(false))
                // Toggles carry no value; Reducer inverts the current flag, so two taps return the
                // list to its trimmed form.
                Wish.ShowMoreLessNimbleAttendees -> Observable.just<Effect>(Effect.MoreNimbleAttendeesToggled)
                Wish.ShowMoreLessNotNimbleAttendees -> Observable.just<Effect>(Effect.MoreNotNimbleAttendeesToggled)
                // These change no state; they reach NewsPublisher through NoEffect.
                Wish.CloseScreen,
                Wish.EditEvent,
                is Wish.ShowContact,
                is Wish.ShowLiveProfile,
                is Wish.ShowDeal,
                is Wish.ShowNewDeal,
                Wish.CreateFollowUp,
                Wish.ShowMeetingNotes -> noEffect()
            }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * A phone event is shown as it was passed in. A Nimble event is loaded with the calendars,
         * so its calendar's name and colour can be shown.
         */
        private fun loadEvent(state: State): Observable<Effect> {
            // Copied to a local so the null check below smart-casts it.
            val phoneEvent = state.event
            // The passed event is reused only when both the flag and the event are present. A
            // state with isPhoneEvent true but no event falls through to loading by eventId.
            if (state.isPhoneEvent && phoneEvent != null) {
                return Observable.just<Effect>(Effect.EventLoaded(phoneEvent, null))
            }
            // A calendars failure becomes an empty list, so the zip still emits and the event
            // simply has no calendar; a failure of the activity request is not caught here. If the
            // loaded activity has no event details, NoEffect is produced and State stays
            // unchanged. A calendar whose calendarId does not match gives null, and Reducer then
            // keeps the previous calendar.
            return getActivityUseCase(state.eventId)
                .zipWith(getCalendarsUseCase().onErrorReturnItem(emptyList())) { activity, calendars ->
                    activity.details.event?.let { event ->
                        Effect.EventLoaded(event, calendars.firstOrNull { it.calendarId == event.calendarId })
                    } ?: Effect.NoEffect
                }
                .loadDetails(Effect.LoadingStarted, Effect::ErrorOccurred)
        }

        /**
         * URL and notes are always saved as a pair. Each caller passes its new value for one field
         * and the current state value for the other, so editing one does not clear the other.
         * Example: UpdateMeetingNotes("x") sends state.meetingUrl unchanged along with notes "x".
         */
        private fun updateMeetingData(state: State, meetingUrl: String?, meetingNotes: String?): Observable<Effect> {
            // With no event in state there is no id to save under, so the edit is dropped as
            // NoEffect.
            val event = state.event ?: return noEffect()
            return updateMeetingDataUseCase(event.id, meetingUrl, meetingNotes)
                .toObservable()
                .map<Effect> { Effect.EventSaved(it) }
        }

        private fun noEffect(): Observable<Effect> = Observable.just<Effect>(Effect.NoEffect)
    }

    /**
     * Editing the meeting URL and deleting are chosen from the options sheet, which then closes.
     */
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        /**
         * MVICore calls this with the state after the effect was reduced. HideOptionsMenu is
         * returned only when the sheet is still open, so a wish sent while the sheet is closed
         * triggers no extra wish.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? =
            when (wish) {
                Wish.ShowEditingMeetingUrl,
                Wish.DeleteEvent -> Wish.HideOptionsMenu.takeIf { state.optionsMenuVisible }
                else -> null
            }
    }

    object Reducer : (State, Effect) -> State {
        /**
         * EventLoaded keeps the previous calendar when the effect carries none. That is the case
         * for a passed phone event and for an event whose calendar was not found.
         */
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                // Only sets the flag. It is cleared by EventLoaded, EventSaved, EventDeleted and
                // ErrorOccurred.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.EventLoaded -> state.withEvent(effect.event)
                    .copy(calendar = effect.calendar ?: state.calendar, isLoading = false, error = null)
                is Effect.EventSaved -> state.withEvent(effect.event).copy(isLoading = false)
                // Deleting clears only the loading flag; the event and its copied fields stay in
                // State.
                Effect.EventDeleted -> state.copy(isLoading = false)
                is Effect.RemovingEventChanged -> state.copy(wantRemoveEvent = effect.wantRemoveEvent)
                is Effect.OptionsMenuChanged -> state.copy(optionsMenuVisible = effect.visible)
                is Effect.EditMeetingUrlChanged -> state.copy(editMeetingUrlVisible = effect.visible)
                // Inverting the stored flag means the effect needs no value. nimbleAttendees and
                // showMoreNimbleAttendeeVisible read the result.
                Effect.MoreNimbleAttendeesToggled -> state.copy(isMoreNimbleAttendeeShown = !state.isMoreNimbleAttendeeShown)
                Effect.MoreNotNimbleAttendeesToggled -> state.copy(isMoreNotNimbleAttendeeShown = !state.isMoreNotNimbleAttendeeShown)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                Effect.ClearErrors -> state.copy(error = null)
                Effect.NoEffect -> state
            }

        /**
         * Copies the shown fields out of the event, so the view reads plain State fields. All-day
         * events take their range from fullDate and timed ones from dateTime; if that part is
         * null, start and end become null. An attendee with a null or empty contactId goes to
         * allNotNimbleAttendees and any other to allNimbleAttendees, so each attendee lands in
         * exactly one list. calendar, isLoading, error and the UI flags are left to the caller.
         */
        private fun State.withEvent(event: EventEntity) = copy(
            event = event,
            name = event.summary,
            description = event.description,
            createdDateTime = event.created,
            owner = event.owner,
            startDateTime = if (event.allDayEvent) event.baseOccurrence.fullDate?.allDate
            else event.baseOccurrence.dateTime?.startDateTime,
            endDateTime = if (event.allDayEvent) event.baseOccurrence.fullDate?.allDateEnd
            else event.baseOccurrence.dateTime?.endDateTime,
            isAllDayEvent = event.allDayEvent,
            recurrenceRule = event.recurrenceRule,
            meetingUrl = event.meetingUrl,
            meetingNotes = event.meetingNotes,
            allNimbleAttendees = event.attendee.filter { !it.contactId.isNullOrEmpty() },
            allNotNimbleAttendees = event.attendee.filter { it.contactId.isNullOrEmpty() },
            deals = event.relatedDeals,
            newDeals = event.relatedNewDeals,
            location = event.location
        )
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        /**
         * Cases are checked in order and only the first match publishes. When notificationType is
         * FollowUp, a load therefore publishes CreateFollowUpClicked instead of EventLoaded. state
         * is already reduced, so name and attendees come from the event just loaded.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                // A follow-up reminder opens the follow-up task as soon as its event is loaded.
                effect is Effect.EventLoaded && state.notificationType == NotificationType.FollowUp ->
                    News.CreateFollowUpClicked(state.name.orEmpty(), state.allNimbleAttendees)
                effect is Effect.EventLoaded -> News.EventLoaded(effect.event)
                effect is Effect.EventSaved -> News.EventSaved(effect.event)
                effect is Effect.EventDeleted -> News.EventDeleted
                // Wish checks come after the effect checks. These wishes only yield NoEffect, so
                // none of the effect cases above intercepts them.
                wish == Wish.CloseScreen -> News.BackClicked
                // EditEvent also requires NoEffect, so any other effect emitted for this wish
                // publishes nothing. The id sent is the one the screen was opened with, not
                // state.event's id.
                wish == Wish.EditEvent && effect is Effect.NoEffect -> News.EditClicked(state.eventId)
                wish is Wish.ShowContact -> News.ShowContactClicked(wish.contactId)
                wish is Wish.ShowLiveProfile -> News.ShowLiveProfileClicked(wish.email)
                wish is Wish.ShowDeal -> News.ShowDealClicked(wish.activityId)
                wish is Wish.ShowNewDeal -> News.ShowNewDealClicked(wish.activityId)
                // Like the follow-up load above, this uses all linked attendees, not the trimmed
                // list shown on screen.
                wish == Wish.CreateFollowUp -> News.CreateFollowUpClicked(state.name.orEmpty(), state.allNimbleAttendees)
                // Missing notes are sent as an empty string rather than suppressing the news.
                wish == Wish.ShowMeetingNotes -> News.ShowMeetingNotesClicked(state.meetingNotes.orEmpty())
                else -> null
            }
    }

    private companion object {
        /**
         * Attendees shown in each list until "show more" is used.
         */
        const val MAX_SHOWN_ATTENDEES = 3
    }
}
