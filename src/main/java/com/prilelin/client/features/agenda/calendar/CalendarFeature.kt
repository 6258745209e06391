/*
 * Drives an agenda screen as an MVICore feature: wishes pass unchanged as actions to the Actor,
 * which turns them into effects using use cases and calendar permission checks, the Reducer folds
 * each effect into State, and PostProcessor and NewsPublisher react to the reduced effect. At
 * start the Bootstrapper requests calendars, activity types, phone calendars, the agenda filter
 * and notification scheduling. Activities and phone events load only after AgendaFilterLoaded
 * makes PostProcessor issue LoadActivitiesAndPhoneEvents. The loaded window is the
 * startDate..endDate pair in State; widening either edge emits a date-change effect, and
 * PostProcessor turns that effect into a load of just the new slice, which is merged into the
 * existing lists. Actor results are observed on the Android main thread, so reductions happen
 * there.
 */
package com.prilelin.client.features.agenda.calendar

import android.Manifest
import com.badoo.mvicore.feature.BaseFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.datetime.getAgendaEndIsoDate
import com.prilelin.client.domain.datetime.getAgendaStartIsoDate
import com.prilelin.client.domain.datetime.isSameDateRange
import com.prilelin.client.domain.datetime.parseIsoDateTime
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.AgendaFilterEntity
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.errors.CalendarPermissionRequiredError
import com.prilelin.client.domain.usecases.GetActivitiesUseCase
import com.prilelin.client.domain.usecases.GetAgendaFilterUseCase
import com.prilelin.client.domain.usecases.GetCachedActivitiesUseCase
import com.prilelin.client.domain.usecases.GetCalendarsUseCase
import com.prilelin.client.domain.usecases.GetCustomActivityTypesUseCase
import com.prilelin.client.domain.usecases.GetPhoneCalendarsUseCase
import com.prilelin.client.domain.usecases.GetPhoneEventsUseCase
import com.prilelin.client.domain.usecases.ScheduleAgendaNotificationsUseCase
import com.prilelin.client.domain.usecases.UpdateActivityCompletionUseCase
import com.prilelin.client.domain.usecases.UpdateActivityImportanceUseCase
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.joda.time.DateTime
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Wires the Actor with every use case and the permission helper. wishToAction is identity, so Wish
 * doubles as the action type, and the Actor, PostProcessor and NewsPublisher all match on Wish.
 */
class CalendarFeature(
    initialState: State,
    getCalendarsUseCase: GetCalendarsUseCase,
    getPhoneCalendarsUseCase: GetPhoneCalendarsUseCase,
    getAgendaFilterUseCase: GetAgendaFilterUseCase,
    getActivityTypesUseCase: GetCustomActivityTypesUseCase,
    getCachedActivitiesUseCase: GetCachedActivitiesUseCase,
    getActivitiesUseCase: GetActivitiesUseCase,
    getPhoneEventsUseCase: GetPhoneEventsUseCase,
    updateActivityImportanceUseCase: UpdateActivityImportanceUseCase,
    updateActivityCompletionUseCase: UpdateActivityCompletionUseCase,
    scheduleAgendaNotificationsUseCase: ScheduleAgendaNotificationsUseCase,
    rxPermission: RxPermission
) : BaseFeature<CalendarFeature.Wish, CalendarFeature.Wish, CalendarFeature.Effect, CalendarFeature.State, CalendarFeature.News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    actor = Actor(
        getCalendarsUseCase,
        getPhoneCalendarsUseCase,
        getAgendaFilterUseCase,
        getActivityTypesUseCase,
        getCachedActivitiesUseCase,
        getActivitiesUseCase,
        getPhoneEventsUseCase,
        updateActivityImportanceUseCase,
        updateActivityCompletionUseCase,
        scheduleAgendaNotificationsUseCase,
        rxPermission
    ),
    reducer = Reducer,
    wishToAction = { it },
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    // Holds one screen snapshot with dates as ISO strings. startDate..endDate is the window whose
    // activities and phone events are loaded; it grows at an edge on ChangeStartDate or
    // ChangeEndDate and is replaced when the selected date falls outside it. filter stays null
    // until the agenda filter loads, and the activity and event loaders emit NoEffect while it is
    // null. activityDate keeps the date the add menu was opened for, even after the menu hides,
    // because NewsPublisher reads it on the Add wishes. ActivitiesShown and ErrorOccurred clear
    // all three loading flags together.
    data class State(
        val currentDate: String,
        val selectedDate: String,
        val startDate: String,
        val endDate: String,
        val filter: AgendaFilterEntity? = null,
        val calendars: List<CalendarEntity> = emptyList(),
        val phoneCalendars: List<CalendarEntity> = emptyList(),
        val activityTypes: List<ActivityTypeEntity> = emptyList(),
        val activities: List<ActivityEntity> = emptyList(),
        val phoneEvents: List<EventEntity> = emptyList(),
        val addNewActivityMenuVisible: Boolean = false,
        val activityDate: String? = null,
        val isLoading: Boolean = false,
        val isLoadingMoreTop: Boolean = false,
        val isLoadingMoreBottom: Boolean = false,
        val error: Throwable? = null
    )

    // Inputs from the screen, the Bootstrapper and PostProcessor. PostProcessor issues
    // LoadMoreTopData, LoadMoreBottomData, LoadActivitiesAndPhoneEvents and ChangeSelectedDate as
    // follow-ups to effects.
    sealed class Wish {
        data object RefreshData : Wish()
        data object LoadCachedActivities : Wish()
        data object LoadCalendars : Wish()
        data object LoadPhoneCalendars : Wish()
        data object ScheduleAgendaNotifications : Wish()
        data object LoadAgendaFilter : Wish()
        data object LoadActivityTypes : Wish()
        data object LoadActivitiesAndPhoneEvents : Wish()
        data object LoadActivities : Wish()
        data object LoadPhoneEvents : Wish()
        /**
         * Carries only the slice to fetch, not the whole window. PostProcessor fills it with the
         * new start and the previous start, so only the dates just added before the window are
         * loaded.
         */
        data class LoadMoreTopData(val startDate: String, val endDate: String) : Wish()
        /**
         * Mirror of LoadMoreTopData: the slice runs from the previous end to the new end.
         */
        data class LoadMoreBottomData(val startDate: String, val endDate: String) : Wish()
        /**
         * This date becomes selectedDate. The new start is computed from the current startDate,
         * not from this value.
         */
        data class ChangeStartDate(val date: String) : Wish()
        data class ChangeEndDate(val date: String) : Wish()
        data class ShowAddNewActivityMenu(val date: String) : Wish()
        data object HideAddNewActivityMenu : Wish()
        data object AddTask : Wish()
        data object AddEvent : Wish()
        data object AddCall : Wish()
        data class AddCustomActivity(val typeId: String) : Wish()
        data class ShowActivity(val activity: ActivityEntity, val date: String) : Wish()
        data class ShowPhoneEvent(val phoneEvent: EventEntity, val date: String) : Wish()
        data class ChangeSelectedDate(val date: String) : Wish()
        /**
         * activityId chooses which loaded rows are patched in State, while nestedActivityId is
         * what is sent to the use case.
         */
        data class UpdateActivityImportance(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val isImportant: Boolean
        ) : Wish()
        /**
         * completedTime is passed through as is; a null is also written onto the matching rows.
         */
        data class UpdateActivityCompletion(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val completedTime: String?
        ) : Wish()
        data class UpdateFilter(val filter: AgendaFilterEntity) : Wish()
    }

    // Each effect is applied by Reducer. NoEffect is a placeholder that leaves State unchanged.
    // StartDateChanged and EndDateChanged carry the old edge so PostProcessor can request the
    // slice between the old and new edge.
    sealed class Effect {
        data object NoEffect : Effect()
        data class CalendarsLoaded(val calendars: List<CalendarEntity>) : Effect()
        data class PhoneCalendarsLoaded(val calendars: List<CalendarEntity>) : Effect()
        data class AgendaFilterLoaded(val filter: AgendaFilterEntity) : Effect()
        data class ActivityTypeLoaded(val types: List<ActivityTypeEntity>) : Effect()
        data class ActivitiesShown(val activities: List<ActivityEntity>) : Effect()
        data class PhoneEventsShown(val events: List<EventEntity>) : Effect()
        data object LoadingStarted : Effect()
        data object LoadingMoreTopStarted : Effect()
        data object LoadingMoreBottomStarted : Effect()
        /**
         * oldDate is the start before the change; it becomes the end of the slice that is fetched
         * next.
         */
        data class StartDateChanged(
            val newDate: String,
            val oldDate: String,
            val selectedDate: String
        ) : Effect()
        data class EndDateChanged(
            val newDate: String,
            val oldDate: String,
            val selectedDate: String
        ) : Effect()
        data class AddNewActivityMenuShown(val date: String) : Effect()
        data object AddNewActivityMenuHidden : Effect()
        data class SelectedDateChanged(val date: String) : Effect()
        /**
         * Replaces the whole window at once; changeSelectedDate emits it when the date falls
         * outside the current window.
         */
        data class StartEndDateChanged(
            val selectedDate: String,
            val startDate: String,
            val endDate: String
        ) : Effect()
        data class ActivityShown(val activity: ActivityEntity, val date: String) : Effect()
        data class PhoneEventShown(val phoneEvent: EventEntity, val date: String) : Effect()
        data class FilterUpdated(val filter: AgendaFilterEntity) : Effect()
        data class ErrorOccurred(val error: Throwable) : Effect()
        data object ClearErrors : Effect()
    }

    // One-off events for the screen to act on. The Add ones carry the date stored in activityDate
    // when the menu was opened.
    sealed class News {
        data class ShowActivityClicked(val activity: ActivityEntity) : News()
        data class ShowPhoneEventClicked(val phoneEvent: EventEntity) : News()
        data class AddTaskClicked(val date: String) : News()
        data class AddEventClicked(val date: String) : News()
        data class AddCallClicked(val date: String) : News()
        data class AddCustomActivityClicked(val date: String, val typeId: String) : News()
    }

    // Apart from the interrupter relay, it keeps no state of its own. Everything else comes from
    // the State snapshot passed with each wish, so list merges and patches use the lists as they
    // were when the wish arrived.
    class Actor(
        private val getCalendarsUseCase: GetCalendarsUseCase,
        private val getPhoneCalendarsUseCase: GetPhoneCalendarsUseCase,
        private val getAgendaFilterUseCase: GetAgendaFilterUseCase,
        private val getActivityTypesUseCase: GetCustomActivityTypesUseCase,
        private val getCachedActivitiesUseCase: GetCachedActivitiesUseCase,
        private val getActivitiesUseCase: GetActivitiesUseCase,
        private val getPhoneEventsUseCase: GetPhoneEventsUseCase,
        private val updateActivityImportanceUseCase: UpdateActivityImportanceUseCase,
        private val updateActivityCompletionUseCase: UpdateActivityCompletionUseCase,
        private val scheduleAgendaNotificationsUseCase: ScheduleAgendaNotificationsUseCase,
        private val rxPermission: RxPermission
    ) : (State, Wish) -> Observable<out Effect> {

        // Emitting here cancels activity loads that are still in flight.
        private val interrupter = PublishRelay.create<Unit>()

        /**
         * The result passes through the project's onError helper, which receives ClearErrors and a
         * mapper that wraps a failure in ErrorOccurred. Reducer stores that failure in State.error
         * and resets the loading flags.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                // The Bootstrapper does not send this, so the screen must ask for cached
                // activities itself.
                Wish.LoadCachedActivities -> loadCachedActivities()
                Wish.LoadCalendars -> loadCalendars()
                // Prompts for READ_CALENDAR when it is not yet granted. Unlike the phone event
                // paths, a refusal here ends as CalendarPermissionRequiredError.
                Wish.LoadPhoneCalendars -> requestCalendarPermission()
                Wish.LoadAgendaFilter -> loadAgendaFilter()
                Wish.LoadActivityTypes -> loadActivityTypes()
                // Passing false lets the phone event branch prompt for permission; RefreshData
                // passes true so that no prompt appears.
                Wish.LoadActivitiesAndPhoneEvents ->
                    loadActivitiesAndPhoneEvents(state, false)
                Wish.LoadActivities -> loadActivities(state)
                Wish.RefreshData -> refreshData(state)
                Wish.ScheduleAgendaNotifications -> scheduleAgendaNotifications()
                is Wish.ChangeStartDate -> changeStartDate(state, wish.date)
                is Wish.ChangeEndDate -> changeEndDate(state, wish.date)
                is Wish.LoadMoreTopData ->
                    loadMoreTopData(state, wish.startDate, wish.endDate)
                is Wish.LoadMoreBottomData ->
                    loadMoreBottomData(state, wish.startDate, wish.endDate)
                // Loads phone events alone for the current window, and prompting is allowed.
                Wish.LoadPhoneEvents -> requestEventsPermission(state, false)
                is Wish.ShowAddNewActivityMenu -> showAddNewActivityMenu(wish.date)
                Wish.HideAddNewActivityMenu -> hideAddNewActivityMenu()
                // AddTask, AddEvent, AddCall and AddCustomActivity only close the menu here.
                // NewsPublisher turns each of these wishes into the matching News using
                // State.activityDate.
                Wish.AddTask -> hideAddNewActivityMenu()
                Wish.AddEvent -> hideAddNewActivityMenu()
                Wish.AddCall -> hideAddNewActivityMenu()
                is Wish.AddCustomActivity -> hideAddNewActivityMenu()
                is Wish.ShowActivity -> showActivity(wish.activity, wish.date)
                is Wish.ShowPhoneEvent -> showPhoneEvent(wish.phoneEvent, wish.date)
                is Wish.ChangeSelectedDate -> changeSelectedDate(wish.date, state)
                is Wish.UpdateFilter -> updateFilter(wish.filter)
                is Wish.UpdateActivityCompletion -> updateActivityCompletion(wish, state)
                is Wish.UpdateActivityImportance -> updateActivityImportance(wish, state)
            }
                .onError(Effect.ClearErrors) { error -> Effect.ErrorOccurred(error) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * A leading NoEffect, which Reducer ignores, is emitted before the cached list arrives as
         * ActivitiesShown.
         */
        private fun loadCachedActivities(): Observable<Effect> =
            getCachedActivitiesUseCase()
                .toObservable()
                .map<Effect>{ activities -> Effect.ActivitiesShown(activities) }
                .startWith(Effect.NoEffect)

        private fun loadCalendars(): Observable<Effect> =
            getCalendarsUseCase()
                .toObservable()
                .map<Effect> { calendars -> Effect.CalendarsLoaded(calendars) }
                .startWith(Effect.NoEffect)

        /**
         * Checks the permission first, so a permission that is already granted loads without a
         * prompt. After a request, the answer is checked again through isGranted on the returned
         * permission's name, and a denial becomes a stream error carrying
         * CalendarPermissionRequiredError.
         */
        private fun requestCalendarPermission(): Observable<Effect> =
            if (rxPermission.isGranted(Manifest.permission.READ_CALENDAR)) {
                loadPhoneCalendars()
            } else {
                rxPermission.request(Manifest.permission.READ_CALENDAR)
                    .flatMapObservable { permission ->
                        if (rxPermission.isGranted(permission.name())) {
                            loadPhoneCalendars()
                        } else {
                            Observable.error<Effect>(CalendarPermissionRequiredError())
                        }
                    }
            }

        private fun loadPhoneCalendars(): Observable<Effect> =
            getPhoneCalendarsUseCase.invoke()
                .toObservable()
                .map<Effect> { calendars -> Effect.PhoneCalendarsLoaded(calendars) }
                .startWith(Effect.NoEffect)

        /**
         * No toObservable here, so the use case already returns an Observable. Each filter it
         * emits produces AgendaFilterLoaded and, through PostProcessor, a full reload of
         * activities and phone events.
         */
        private fun loadAgendaFilter(): Observable<Effect> =
            getAgendaFilterUseCase()
                .map<Effect> { filter -> Effect.AgendaFilterLoaded(filter) }
                .startWith(Effect.NoEffect)

        private fun loadActivityTypes(): Observable<Effect> =
            getActivityTypesUseCase()
                .toObservable()
                .map<Effect> { types -> Effect.ActivityTypeLoaded(types) }
                .startWith(Effect.NoEffect)

        /**
         * Signals the interrupter before building the merged stream, so loads started by an
         * earlier wish stop. The signal fires while this observable is still being assembled,
         * before takeUntil subscribes, and PublishRelay does not replay, so the new load is not
         * cancelled by its own signal.
         */
        private fun loadActivitiesAndPhoneEvents(
            state: State,
            refreshingData: Boolean
        ): Observable<Effect> {
            interrupter.accept(Unit)

            return Observable.merge(
                loadActivities(state),
                requestEventsPermission(state, refreshingData)
            )
                .takeUntil(interrupter)
        }

        /**
         * Runs alone for LoadActivities and also inside loadActivitiesAndPhoneEvents; it signals
         * the interrupter for the same reason as that method. A missing filter yields NoEffect and
         * leaves the loading flags as they are.
         */
        private fun loadActivities(state: State): Observable<Effect> {
            interrupter.accept(Unit)

            return if (state.filter == null) {
                noEffect()
            } else {
                // A filter with no activity types yields an empty list. Reducer then clears the
                // loading flags without any fetch.
                if (state.filter.getTypes().isEmpty()) {
                    Observable.just<Effect>(Effect.ActivitiesShown(emptyList()))
                } else {
                    // Fetches the full startDate..endDate window. takeUntil sits before startWith,
                    // so an interrupt drops a pending result, but LoadingStarted has already set
                    // isLoading by then.
                    getActivitiesUseCase(
                        state.filter.getTypes(),
                        state.filter.getCalendarIds(),
                        state.filter.assignedTo,
                        state.filter.taggedWith,
                        state.startDate,
                        state.endDate
                    )
                        .toObservable()
                        .map<Effect> { activities ->
                            Effect.ActivitiesShown(activities)
                        }
                        .takeUntil(interrupter)
                        .startWith(Effect.LoadingStarted)
                }
            }
        }

        /**
         * Phone events join only if READ_CALENDAR is already granted; this path never prompts.
         * Both halves use the slice from the wish rather than the State window, which Reducer has
         * already widened through StartDateChanged.
         */
        private fun loadMoreTopData(
            state: State,
            startDate: String,
            endDate: String
        ): Observable<Effect> =
            if (rxPermission.isGranted(Manifest.permission.READ_CALENDAR)) {
                Observable.merge(
                    loadMoreTopActivities(state, startDate, endDate),
                    loadMoreTopPhoneEvents(state, startDate, endDate)
                )
            } else {
                loadMoreTopActivities(state, startDate, endDate)
            }

        /**
         * Mirror of loadMoreTopData for the later edge, with the same rule that it never prompts.
         */
        private fun loadMoreBottomData(
            state: State,
            startDate: String,
            endDate: String
        ): Observable<Effect> =
            if (rxPermission.isGranted(Manifest.permission.READ_CALENDAR)) {
                Observable.merge(
                    loadMoreBottomActivities(state, startDate, endDate),
                    loadMoreBottomPhoneEvents(state, startDate, endDate)
                )
            } else {
                loadMoreBottomActivities(state, startDate, endDate)
            }

        /**
         * With no activity types, the current list is re-emitted so that ActivitiesShown clears
         * isLoadingMoreTop. Otherwise the slice is fetched, held back for 600 ms, and placed in
         * front of the loaded activities.
         */
        private fun loadMoreTopActivities(
            state: State,
            startDate: String,
            endDate: String
        ): Observable<Effect> =
            if (state.filter == null) {
                noEffect()
            } else {
                if (state.filter.getTypes().isEmpty()) {
                    Observable.just<Effect>(Effect.ActivitiesShown(state.activities))
                } else {
                    getActivitiesUseCase(
                        state.filter.getTypes(),
                        state.filter.getCalendarIds(),
                        state.filter.assignedTo,
                        state.filter.taggedWith,
                        startDate,
                        endDate
                    )
                        .toObservable()
                        .delay(600, TimeUnit.MILLISECONDS)
                        .map<Effect> { activities ->
                            val mutableList = activities.toMutableList()
                            // New items come first and the State items follow, e.g. slice [a, b]
                            // and loaded [c, d] give [a, b, c, d].
                            mutableList.addAll(state.activities)
                            Effect.ActivitiesShown(mutableList)
                        }
                        .startWith(Effect.LoadingMoreTopStarted)
                }
            }

        /**
         * Same checks as loadMoreTopActivities, but the fetched slice is appended after the loaded
         * activities, and the re-emitted list clears isLoadingMoreBottom.
         */
        private fun loadMoreBottomActivities(
            state: State,
            startDate: String,
            endDate: String
        ): Observable<Effect> =
            if (state.filter == null) {
                noEffect()
            } else {
                if (state.filter.getTypes().isEmpty()) {
                    Observable.just<Effect>(Effect.ActivitiesShown(state.activities))
                } else {
                    getActivitiesUseCase(
                        state.filter.getTypes(),
                        state.filter.getCalendarIds(),
                        state.filter.assignedTo,
                        state.filter.taggedWith,
                        startDate,
                        endDate
                    )
                        .toObservable()
                        .delay(600, TimeUnit.MILLISECONDS)
                        .map<Effect> { activities ->
                            val mutableList = state.activities.toMutableList()
                            // Loaded [c, d] and slice [e, f] give [c, d, e, f].
                            mutableList.addAll(activities)
                            Effect.ActivitiesShown(mutableList)
                        }
                        .startWith(Effect.LoadingMoreBottomStarted)
                }
            }

        /**
         * The reload for RefreshData: true keeps phone events from prompting for permission, and
         * notification scheduling runs alongside it.
         */
        private fun refreshData(state: State): Observable<Effect> =
            Observable.merge(
                loadActivitiesAndPhoneEvents(state, true),
                scheduleAgendaNotifications()
            )

        /**
         * Maps the use case's completion to one NoEffect, so the merge in refreshData has an
         * element. A failure passes on to the error mapping in invoke.
         */
        private fun scheduleAgendaNotifications(): Observable<Effect> =
            scheduleAgendaNotificationsUseCase()
                .andThen(Observable.just<Effect>(Effect.NoEffect))

        /**
         * Derives the new start from the current startDate's millis through getAgendaStartIsoDate.
         * If parseIsoDateTime returns null, Joda's DateTime treats the null instant as the current
         * time. LoadingMoreTopStarted goes first; Reducer then stores newDate, and PostProcessor
         * answers StartDateChanged with LoadMoreTopData(newDate, oldDate).
         */
        private fun changeStartDate(state: State, selectedDate: String): Observable<Effect>  =
            Observable.just(getAgendaStartIsoDate(DateTime(parseIsoDateTime(state.startDate)).millis))
                .map<Effect> { newDate ->
                    Effect.StartDateChanged(
                        newDate,
                        state.startDate,
                        selectedDate
                    )
                }
                .subscribeOn(Schedulers.computation())
                .startWith(Effect.LoadingMoreTopStarted)

        /**
         * Mirror of changeStartDate for the end edge. PostProcessor follows EndDateChanged with
         * LoadMoreBottomData(oldDate, newDate).
         */
        private fun changeEndDate(state: State, selectedDate: String): Observable<Effect> =
            Observable.just(getAgendaEndIsoDate(DateTime(parseIsoDateTime(state.endDate)).millis))
                .map<Effect> { newDate ->
                    Effect.EndDateChanged(
                        newDate,
                        state.endDate,
                        selectedDate
                    )
                }
                .subscribeOn(Schedulers.computation())
                .startWith(Effect.LoadingMoreBottomStarted)

        /**
         * Has three outcomes. If the permission is granted, events load. If it is not granted
         * during a refresh, an empty list is emitted without a prompt. Otherwise the user is
         * prompted, and a refusal also yields an empty list rather than an error, so activities
         * still show.
         */
        private fun requestEventsPermission(
            state: State,
            refreshingData: Boolean
        ): Observable<Effect> =
            if (rxPermission.isGranted(Manifest.permission.READ_CALENDAR)) {
                loadPhoneEvents(state)
            } else
                if (refreshingData) {
                    Observable.just<Effect>(Effect.PhoneEventsShown(emptyList()))
                } else {
                    rxPermission.request(Manifest.permission.READ_CALENDAR)
                        .flatMapObservable { permission ->
                            if (rxPermission.isGranted(permission.name())) {
                                loadPhoneEvents(state)
                            } else {
                                Observable.just<Effect>(Effect.PhoneEventsShown(emptyList()))
                            }
                        }
                }

        /**
         * A missing filter gives NoEffect. Hidden events or no selected phone calendars give an
         * empty list. Window dates that fail to parse fall back to 0 epoch millis.
         */
        private fun loadPhoneEvents(state: State): Observable<Effect> =
            if (state.filter == null) {
                noEffect()
            } else {
                if (!state.filter.showEvents || state.filter.getPhoneCalendarIds().isEmpty()) {
                    Observable.just<Effect>(Effect.PhoneEventsShown(emptyList()))
                } else {
                    getPhoneEventsUseCase(
                        parseIsoDateTime(state.startDate)?.time ?: 0,
                        parseIsoDateTime(state.endDate)?.time ?: 0,
                        state.filter.getPhoneCalendarIds()
                    )
                        .toObservable()
                        .map<Effect> { events -> Effect.PhoneEventsShown(events) }
                        .startWith(Effect.NoEffect)
                }
            }

        /**
         * Same checks as loadPhoneEvents, applied to the wish's slice. When events are hidden, the
         * current list is kept rather than cleared. Fetched events go in front of it, and no delay
         * is applied, unlike for activities.
         */
        private fun loadMoreTopPhoneEvents(
            state: State,
            startDate: String,
            endDate: String
        ): Observable<Effect> =
            if (state.filter == null) {
                noEffect()
            } else {
                if (!state.filter.showEvents || state.filter.getPhoneCalendarIds().isEmpty()) {
                    Observable.just<Effect>(Effect.PhoneEventsShown(state.phoneEvents))
                } else {
                    getPhoneEventsUseCase(
                        parseIsoDateTime(startDate)?.time ?: 0,
                        parseIsoDateTime(endDate)?.time ?: 0,
                        state.filter.getPhoneCalendarIds()
                    )
                        .toObservable()
                        .map<Effect> { events ->
                            val mutableList = events.toMutableList()
                            // Slice [x] and loaded [y, z] give [x, y, z].
                            mutableList.addAll(state.phoneEvents)
                            Effect.PhoneEventsShown(mutableList)
                        }
                        .startWith(Effect.NoEffect)
                }
            }

        /**
         * Mirror of loadMoreTopPhoneEvents, except the fetched events are appended after the
         * current list.
         */
        private fun loadMoreBottomPhoneEvents(
            state: State,
            startDate: String,
            endDate: String
        ): Observable<Effect> =
            if (state.filter == null) {
                noEffect()
            } else {
                if (!state.filter.showEvents || state.filter.getPhoneCalendarIds().isEmpty()) {
                    Observable.just<Effect>(Effect.PhoneEventsShown(state.phoneEvents))
                } else {
                    getPhoneEventsUseCase(
                        parseIsoDateTime(startDate)?.time ?: 0,
                        parseIsoDateTime(endDate)?.time ?: 0,
                        state.filter.getPhoneCalendarIds()
                    )
                        .toObservable()
                        .map<Effect> { events ->
                            val mutableList = state.phoneEvents.toMutableList()
                            // Loaded [y, z] and slice [x] give [y, z, x].
                            mutableList.addAll(events)
                            Effect.PhoneEventsShown(mutableList)
                        }
                        .startWith(Effect.NoEffect)
                }
            }

        /**
         * Reducer stores the date in activityDate for the Add wish that follows.
         */
        private fun showAddNewActivityMenu(date: String): Observable<Effect> =
            Observable.just<Effect>(Effect.AddNewActivityMenuShown(date))

        private fun hideAddNewActivityMenu(): Observable<Effect> =
            Observable.just<Effect>(Effect.AddNewActivityMenuHidden)

        /**
         * Keeps the window when isSameDateRange accepts the date for startDate..endDate. Otherwise
         * it recentres the window on the date through getAgendaStartIsoDate and
         * getAgendaEndIsoDate, and PostProcessor then reloads everything for the new window.
         */
        private fun changeSelectedDate(date: String, state: State): Observable<Effect> =
            if (isSameDateRange(date, state.startDate, state.endDate)) {
                Observable.just<Effect>(Effect.SelectedDateChanged(date))
            } else {
                // A date that fails to parse falls back to the current time.
                val time = (parseIsoDateTime(date) ?: Date()).time
                Observable.just<Effect>(
                    Effect.StartEndDateChanged(
                        date,
                        getAgendaStartIsoDate(time),
                        getAgendaEndIsoDate(time)
                    )
                )
            }

        /**
         * ActivityShown makes NewsPublisher emit ShowActivityClicked, and makes PostProcessor send
         * ChangeSelectedDate for the given date.
         */
        private fun showActivity(activity: ActivityEntity, date: String): Observable<Effect> =
            Observable.just<Effect>(Effect.ActivityShown(activity, date))

        private fun showPhoneEvent(phoneEvent: EventEntity, date: String): Observable<Effect> =
            Observable.just<Effect>(Effect.PhoneEventShown(phoneEvent, date))

        /**
         * Reducer stores the new filter, and PostProcessor then reloads activities and phone
         * events with it.
         */
        private fun updateFilter(filter: AgendaFilterEntity): Observable<Effect> =
            Observable.just<Effect>(Effect.FilterUpdated(filter))

        /**
         * Persists the change first. Only after the use case completes is the State list patched
         * locally, setting completedTime on every row whose activityId matches, so no refetch
         * happens. A failure skips the patch and reaches the error mapping in invoke.
         */
        private fun updateActivityCompletion(
            wish: Wish.UpdateActivityCompletion,
            state: State
        ): Observable<Effect> =
            updateActivityCompletionUseCase(
                wish.nestedActivityId,
                wish.completedTime,
                wish.activityType
            )
                .andThen(
                    Observable.just<Effect>(
                        Effect.ActivitiesShown(
                            state.activities.map { activity ->
                                if (activity.activityId == wish.activityId) {
                                    activity.copy(completedTime = wish.completedTime)
                                } else {
                                    activity
                                }
                            }
                        )
                    )
                )
                .startWith(Effect.NoEffect)

        /**
         * Same flow as updateActivityCompletion, but it patches isImportant on the matching rows.
         */
        private fun updateActivityImportance(
            wish: Wish.UpdateActivityImportance,
            state: State
        ): Observable<Effect> =
            updateActivityImportanceUseCase(
                wish.nestedActivityId,
                wish.isImportant,
                wish.activityType
            )
                .andThen(
                    Observable.just<Effect>(
                        Effect.ActivitiesShown(
                            state.activities.map { activity ->
                                if (activity.activityId == wish.activityId) {
                                    activity.copy(isImportant = wish.isImportant)
                                } else {
                                    activity
                                }
                            }
                        )
                    )
                )
                .startWith(Effect.NoEffect)

        private fun noEffect(): Observable<Effect> =
            Observable.just<Effect>(Effect.NoEffect)
    }

    object Bootstrapper : () -> Observable<out Wish> {

        /**
         * Emits five wishes at start, in this order. LoadPhoneCalendars can prompt for
         * READ_CALENDAR, and LoadAgendaFilter later triggers the first activity load through
         * PostProcessor.
         */
        override fun invoke(): Observable<Wish> =
            Observable.fromArray<Wish>(
                Wish.LoadCalendars,
                Wish.LoadActivityTypes,
                Wish.LoadPhoneCalendars,
                Wish.LoadAgendaFilter,
                Wish.ScheduleAgendaNotifications
            )
    }

    // A pure state transition. ActivityShown and PhoneEventShown leave state as is; they exist for
    // the PostProcessor and NewsPublisher.
    object Reducer : (State, Effect) -> State {

        /**
         * ActivitiesShown resets all three loading flags because successful activity loads of
         * every kind end in it. PhoneEventsShown touches none of them, so the loading flags follow
         * activities only.
         */
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect -> state
                is Effect.CalendarsLoaded -> state.copy(calendars = effect.calendars)
                is Effect.PhoneCalendarsLoaded -> state.copy(phoneCalendars = effect.calendars)
                is Effect.AgendaFilterLoaded -> state.copy(filter = effect.filter)
                is Effect.ActivityTypeLoaded -> state.copy(activityTypes = effect.types)
                is Effect.ActivitiesShown -> state.copy(
                    activities = effect.activities,
                    isLoading = false,
                    isLoadingMoreTop = false,
                    isLoadingMoreBottom = false
                )
                is Effect.StartDateChanged -> state.copy(
                    selectedDate = effect.selectedDate,
                    startDate = effect.newDate
                )
                is Effect.EndDateChanged -> state.copy(
                    selectedDate = effect.selectedDate,
                    endDate = effect.newDate
                )
                is Effect.AddNewActivityMenuShown -> state.copy(
                    addNewActivityMenuVisible = true,
                    activityDate = effect.date
                )
                Effect.AddNewActivityMenuHidden -> state.copy(
                    addNewActivityMenuVisible = false
                )
                is Effect.PhoneEventsShown -> state.copy(phoneEvents = effect.events)
                is Effect.FilterUpdated -> state.copy(filter = effect.filter)
                is Effect.SelectedDateChanged -> state.copy(selectedDate = effect.date)
                is Effect.StartEndDateChanged -> state.copy(
                    selectedDate = effect.selectedDate,
                    startDate = effect.startDate,
                    endDate = effect.endDate
                )
                is Effect.ActivityShown -> state
                is Effect.PhoneEventShown -> state
                // Each Started effect sets only its own flag; the ActivitiesShown or ErrorOccurred
                // that follows clears it.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                Effect.LoadingMoreTopStarted -> state.copy(isLoadingMoreTop = true)
                Effect.LoadingMoreBottomStarted -> state.copy(isLoadingMoreBottom = true)
                is Effect.ErrorOccurred -> state.copy(
                    error = effect.error,
                    isLoading = false,
                    isLoadingMoreTop = false,
                    isLoadingMoreBottom = false
                )
                Effect.ClearErrors -> state.copy(error = null)
            }
    }

    // Turns some effects into follow-up wishes that re-enter the Actor with the reduced State.
    // Edge changes fetch only the slice between the old and new edge, with arguments in (start,
    // end) order: for example, a start moving from the 8th to the 1st gives LoadMoreTopData(1st,
    // 8th).
    object PostProcessor : (Wish, Effect, State) -> Wish? {

        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? =
            when {
                effect is Effect.StartDateChanged ->
                    Wish.LoadMoreTopData(effect.newDate, effect.oldDate)
                effect is Effect.EndDateChanged ->
                    Wish.LoadMoreBottomData(effect.oldDate, effect.newDate)
                effect is Effect.AgendaFilterLoaded -> Wish.LoadActivitiesAndPhoneEvents
                effect is Effect.FilterUpdated -> Wish.LoadActivitiesAndPhoneEvents
                effect is Effect.StartEndDateChanged -> Wish.LoadActivitiesAndPhoneEvents
                // Opening an activity or phone event also selects its date. Through
                // changeSelectedDate, this may move the window and reload it.
                effect is Effect.ActivityShown -> Wish.ChangeSelectedDate(effect.date)
                effect is Effect.PhoneEventShown -> Wish.ChangeSelectedDate(effect.date)
                else -> null
            }
    }

    // Wish checks run before effect checks. The Add News read activityDate from State and produce
    // nothing while no menu date has been set.
    object NewsPublisher : (Wish, Effect, State) -> News? {

        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                wish == Wish.AddTask -> state.activityDate?.let { News.AddTaskClicked(it) }
                wish == Wish.AddEvent -> state.activityDate?.let { News.AddEventClicked(it) }
                wish == Wish.AddCall -> state.activityDate?.let { News.AddCallClicked(it) }
                wish is Wish.AddCustomActivity ->
                    state.activityDate?.let { News.AddCustomActivityClicked(it, wish.typeId) }
                effect is Effect.ActivityShown -> News.ShowActivityClicked(effect.activity)
                effect is Effect.PhoneEventShown -> News.ShowPhoneEventClicked(effect.phoneEvent)
                else -> null
            }
    }
}
