/*
 * Drives a screen showing one day's agenda on the MVICore BaseFeature loop. User wishes go
 * straight to the Actor, which calls use cases and the calendar permission API and returns a
 * stream of Effects. The Reducer folds those Effects into an immutable State. The PostProcessor
 * turns filter effects into a follow-up load of activities and phone events, and the NewsPublisher
 * turns click wishes into one-off News. The Actor shares one relay between loads so that a newer
 * activity or event load cuts off an older one still running.
 */
package com.prilelin.client.features.agenda.today

import android.Manifest
import com.badoo.mvicore.feature.BaseFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.datetime.parseIsoDateTime
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.AgendaFilterEntity
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.entities.TodayWidgetEntity
import com.prilelin.client.domain.entities.TodayWidgetType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.CalendarPermissionRequiredError
import com.prilelin.client.domain.usecases.GetActivitiesUseCase
import com.prilelin.client.domain.usecases.GetAgendaFilterUseCase
import com.prilelin.client.domain.usecases.GetAgendaWidgetsUseCase
import com.prilelin.client.domain.usecases.GetCalendarsUseCase
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import com.prilelin.client.domain.usecases.GetCustomActivityTypesUseCase
import com.prilelin.client.domain.usecases.GetPhoneCalendarsUseCase
import com.prilelin.client.domain.usecases.GetPhoneEventsUseCase
import com.prilelin.client.domain.usecases.ScheduleAgendaNotificationsUseCase
import com.prilelin.client.domain.usecases.UpdateActivityCompletionUseCase
import com.prilelin.client.domain.usecases.UpdateActivityImportanceUseCase
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Wires the feature with Wish as both the public wish type and the internal action type, since
 * wishToAction is the identity. The Bootstrapper's wishes run through the same Actor as user
 * wishes, and the Actor is the only component that holds the use cases and the permission helper.
 */
class TodayFeature(
    initialState: TodayFeature.State,
    getAgendaWidgetsUseCase: GetAgendaWidgetsUseCase,
    getCalendarsUseCase: GetCalendarsUseCase,
    getCurrentUserUseCase: GetCurrentUserUseCase,
    getPhoneCalendarsUseCase: GetPhoneCalendarsUseCase,
    getAgendaFilterUseCase: GetAgendaFilterUseCase,
    getActivityTypesUseCase: GetCustomActivityTypesUseCase,
    getActivitiesUseCase: GetActivitiesUseCase,
    getPhoneEventsUseCase: GetPhoneEventsUseCase,
    updateActivityImportanceUseCase: UpdateActivityImportanceUseCase,
    updateActivityCompletionUseCase: UpdateActivityCompletionUseCase,
    scheduleAgendaNotificationsUseCase: ScheduleAgendaNotificationsUseCase,
    rxPermission: RxPermission)
        : BaseFeature<TodayFeature.Wish, TodayFeature.Wish, TodayFeature.Effect,
        TodayFeature.State, TodayFeature.News>(
    initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getAgendaWidgetsUseCase,
        getCalendarsUseCase,
        getCurrentUserUseCase,
        getPhoneCalendarsUseCase,
        getAgendaFilterUseCase,
        getActivityTypesUseCase,
        getActivitiesUseCase,
        getPhoneEventsUseCase,
        updateActivityImportanceUseCase,
        updateActivityCompletionUseCase,
        scheduleAgendaNotificationsUseCase,
        rxPermission
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    // Holds the whole screen state; startDate and endDate have no defaults and bound the activity
    // and phone event queries. isLoading is set only by LoadingStarted and cleared by
    // ActivitiesShown or ErrorOccurred. The error field holds the last failure until a ClearErrors
    // effect resets it.
    data class State(
        val startDate: String,
        val endDate: String,
        val widgets: List<TodayWidgetEntity> = emptyList(),
        val filter: AgendaFilterEntity? = null,
        val currentUser: UserEntity? = null,
        val calendars: List<CalendarEntity> = emptyList(),
        val phoneCalendars: List<CalendarEntity> = emptyList(),
        val activityTypes: List<ActivityTypeEntity> = emptyList(),
        val activities: List<ActivityEntity> = emptyList(),
        val phoneEvents: List<EventEntity> = emptyList(),
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    // Covers both the requests the Bootstrapper sends at start and those the UI sends. OpenWidget,
    // ShowActivity and ShowPhoneEvent change no state and exist to produce News.
    sealed class Wish {
        data object LoadAgendaWidgets : Wish()
        data object LoadCalendars : Wish()
        data object LoadCurrentUser : Wish()
        data object LoadPhoneCalendars : Wish()
        data object LoadAgendaFilter : Wish()
        data object LoadActivityTypes : Wish()
        data object LoadPhoneEvents : Wish()
        data object LoadActivities : Wish()
        data object LoadActivitiesAndPhoneEvents : Wish()
        data object ScheduleAgendaNotifications : Wish()
        data object RefreshData : Wish()
        data class OpenWidget(val type: TodayWidgetType) : Wish()
        data class ShowActivity(val activity: ActivityEntity, val date: String) : Wish()
        data class ShowPhoneEvent(val phoneEvent: EventEntity, val date: String) : Wish()
        data class UpdateFilter(val filter: AgendaFilterEntity) : Wish()
        data class UpdateActivityImportance(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val isImportant: Boolean
        ) : Wish()

        data class UpdateActivityCompletion(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val completedTime: String?
        ) : Wish()
    }

    // Effects are the only way State changes. NoEffect is emitted as a first or sole item and
    // leaves the state as it was.
    sealed class Effect {
        data class AgendaWidgetsLoaded(val widgets: List<TodayWidgetEntity>) : Effect()
        data class CalendarsLoaded(val calendars: List<CalendarEntity>) : Effect()
        data class CurrentUserLoaded(val user: UserEntity) : Effect()
        data class PhoneCalendarsLoaded(val calendars: List<CalendarEntity>) : Effect()
        data class AgendaFilterLoaded(val filter: AgendaFilterEntity) : Effect()
        data class ActivityTypeLoaded(val types: List<ActivityTypeEntity>) : Effect()
        data class ActivitiesShown(val activities: List<ActivityEntity>) : Effect()
        data class PhoneEventsShown(val events: List<EventEntity>) : Effect()
        data class FilterUpdated(val filter: AgendaFilterEntity) : Effect()
        data object LoadingStarted : Effect()
        data object NoEffect : Effect()
        data class ErrorOccurred(val error: Throwable) : Effect()
        data object ClearErrors : Effect()
    }

    // One-off navigation events for the host. WidgetClicked carries the current user as stored in
    // State at that moment, so it is null if the user has not loaded yet.
    sealed class News {
        data class WidgetClicked(val type: TodayWidgetType, val user: UserEntity?) : News()
        data class ShowActivityClicked(val activity: ActivityEntity) : News()
        data class ShowPhoneEventClicked(val phoneEvent: EventEntity) : News()
    }

    // Starts the initial loads as soon as the feature is created. Activities and phone events are
    // not listed because they need the filter; they start when AgendaFilterLoaded reaches the
    // PostProcessor.
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> {
            // fromArray emits these in order, but each wish then starts its own asynchronous load,
            // so the order of the resulting effects is not fixed.
            return Observable.fromArray(
                    Wish.LoadAgendaWidgets,
                    Wish.LoadCalendars,
                    Wish.LoadCurrentUser,
                    Wish.LoadActivityTypes,
                    Wish.LoadPhoneCalendars,
                    Wish.LoadAgendaFilter,
                    Wish.ScheduleAgendaNotifications
            )
        }
    }

    // Maps each wish to an effect stream. The field below is the only mutable state it shares
    // between calls, so the feature must use a single Actor instance for it to work.
    class Actor(private val getAgendaWidgetsUseCase: GetAgendaWidgetsUseCase,
        private val getCalendarsUseCase: GetCalendarsUseCase,
        private val getCurrentUserUseCase: GetCurrentUserUseCase,
        private val getPhoneCalendarsUseCase: GetPhoneCalendarsUseCase,
        private val getAgendaFilterUseCase: GetAgendaFilterUseCase,
        private val getActivityTypesUseCase: GetCustomActivityTypesUseCase,
        private val getActivitiesUseCase: GetActivitiesUseCase,
        private val getPhoneEventsUseCase: GetPhoneEventsUseCase,
        private val updateActivityImportanceUseCase: UpdateActivityImportanceUseCase,
        private val updateActivityCompletionUseCase: UpdateActivityCompletionUseCase,
        private val scheduleAgendaNotificationsUseCase: ScheduleAgendaNotificationsUseCase,
        private val rxPermission: RxPermission)
        : (TodayFeature.State, TodayFeature.Wish) -> Observable<TodayFeature.Effect> {

        // Emitting here cancels any activity/event loading still in progress.
        private val interrupter = PublishRelay.create<Unit>()

        /**
         * Every branch is passed through the shared onError handling with ClearErrors and an
         * ErrorOccurred mapping, and then observed on the Android main thread, so the Reducer
         * always receives effects there. A denied calendar permission on LoadPhoneCalendars and
         * any use case failure reach the State through this path.
         */
        override fun invoke(state: TodayFeature.State, wish: TodayFeature.Wish): Observable<TodayFeature.Effect> {
            return when (wish) {
                is Wish.LoadAgendaWidgets -> loadAgendaWidgets()
                is Wish.LoadCalendars -> loadCalendars()
                is Wish.LoadCurrentUser -> loadCurrentUser()
                is Wish.LoadPhoneCalendars -> requestCalendarPermission()
                is Wish.LoadAgendaFilter -> loadAgendaFilter()
                is Wish.LoadActivityTypes -> loadActivityTypes()
                is Wish.LoadActivitiesAndPhoneEvents -> loadActivitiesAndPhoneEvents(state, false)
                is Wish.LoadActivities -> loadActivities(state)
                is Wish.RefreshData -> refreshData(state)
                is Wish.ScheduleAgendaNotifications -> scheduleAgendaNotifications()
                is Wish.LoadPhoneEvents -> requestEventsPermission(state, false)
                is Wish.OpenWidget -> noEffect()
                is Wish.ShowActivity -> noEffect()
                is Wish.ShowPhoneEvent -> noEffect()
                is Wish.UpdateFilter -> updateFilter(wish.filter)
                is Wish.UpdateActivityCompletion -> updateActivityCompletion(wish, state)
                is Wish.UpdateActivityImportance -> updateActivityImportance(wish, state)
            }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }.observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Emits NoEffect at once, then AgendaWidgetsLoaded when the use case returns;
         * loadCalendars, loadPhoneCalendars and loadActivityTypes follow the same pattern.
         */
        private fun loadAgendaWidgets(): Observable<Effect> {
            return getAgendaWidgetsUseCase()
                    .toObservable()
                    .map <Effect> { Effect.AgendaWidgetsLoaded(it) }
                    .startWith(Effect.NoEffect)
        }

        private fun loadCalendars(): Observable<Effect> {
            return getCalendarsUseCase()
                    .toObservable()
                    .map <Effect> { Effect.CalendarsLoaded(it) }
                    .startWith(Effect.NoEffect)
        }

        /**
         * The use case result is mapped without toObservable, unlike the other loaders, so it
         * already yields an Observable. Every user it emits becomes its own CurrentUserLoaded.
         */
        private fun loadCurrentUser(): Observable<Effect> {
            return getCurrentUserUseCase()
                    .map <Effect> { Effect.CurrentUserLoaded(it) }
                    .startWith(Effect.NoEffect)
        }

        /**
         * Checks the permission first so a granted permission loads directly without prompting.
         * Otherwise it asks the user, and only a grant leads to the phone calendar load.
         */
        private fun requestCalendarPermission(): Observable<Effect> {
            return if (rxPermission.isGranted(Manifest.permission.READ_CALENDAR)) {
                loadPhoneCalendars()
            } else {
                rxPermission.request(Manifest.permission.READ_CALENDAR)
                        .flatMapObservable { permission ->
                            if (rxPermission.isGranted(permission.name())) {
                                loadPhoneCalendars()
                            } else {
                                // A denial ends the stream with CalendarPermissionRequiredError,
                                // which invoke turns into an ErrorOccurred effect.
                                Observable.error<Effect>(CalendarPermissionRequiredError())
                            }
                        }
            }
        }

        private fun loadPhoneCalendars(): Observable<TodayFeature.Effect> {
            return getPhoneCalendarsUseCase.invoke()
                    .toObservable()
                    .map <Effect> { Effect.PhoneCalendarsLoaded(it) }
                    .startWith(Effect.NoEffect)
        }

        /**
         * Like loadCurrentUser, this maps an Observable directly, and every filter it emits
         * triggers another activity and event load through the PostProcessor.
         */
        private fun loadAgendaFilter(): Observable<TodayFeature.Effect> {
            return getAgendaFilterUseCase()
                    .map <Effect> { Effect.AgendaFilterLoaded(it) }
                    .startWith(Effect.NoEffect)
        }

        private fun loadActivityTypes(): Observable<TodayFeature.Effect> {
            return getActivityTypesUseCase()
                    .toObservable()
                    .map <Effect> { Effect.ActivityTypeLoaded(it) }
                    .startWith(Effect.NoEffect)
        }

        /**
         * Runs both loads in parallel and merges their effects. refreshingData is passed only to
         * the events half and decides whether a missing permission may trigger a prompt.
         */
        private fun loadActivitiesAndPhoneEvents(
            state: TodayFeature.State, refreshingData: Boolean): Observable<Effect> {
            // Fires before the new merged stream exists, so it only cuts off loads started by
            // earlier calls. The relay is hot, so the new takeUntil never sees this emission.
            interrupter.accept(Unit)
            return Observable.merge(
                    loadActivities(state),
                    requestEventsPermission(state, refreshingData))
                    .takeUntil(interrupter)
        }

        /**
         * Also reachable on its own through Wish.LoadActivities, so it emits the interrupt itself
         * rather than relying on the caller. When called from loadActivitiesAndPhoneEvents, this
         * second emission again happens before anything subscribes.
         */
        private fun loadActivities(state: TodayFeature.State): Observable<Effect> {
            interrupter.accept(Unit)
            // With no filter loaded yet there is nothing to query, so it yields NoEffect and
            // leaves the activities list unchanged.
            val filter = state.filter
                    ?: return noEffect()
            // Only a non-empty type list is queried. For example, a filter with no types skips the
            // use case and LoadingStarted, and ActivitiesShown(empty) clears the list.
            return if (!filter.getTypes().isEmpty()) {
                getActivitiesUseCase(
                        filter.getTypes(),
                        filter.getCalendarIds(),
                        filter.assignedTo,
                        filter.taggedWith,
                        state.startDate,
                        state.endDate
                )
                        .toObservable()
                        .map <Effect> { Effect.ActivitiesShown(it) }
                        .takeUntil(interrupter)
                        .startWith(Effect.LoadingStarted)
            } else {
                // Emitted without a preceding LoadingStarted, so isLoading stays as it was and is
                // then set to false by the Reducer.
                Observable.just(Effect.ActivitiesShown(emptyList()))
            }
        }

        /**
         * Reloads widgets, activities, phone events and notifications together. The true flag
         * keeps a refresh from opening a permission prompt.
         */
        private fun refreshData(state: TodayFeature.State): Observable<TodayFeature.Effect> {
            return Observable.merge(
                    loadAgendaWidgets(),
                    loadActivitiesAndPhoneEvents(state, true),
                    scheduleAgendaNotifications())
        }

        /**
         * The Completable's work runs first, and NoEffect is emitted only after it completes; a
         * failure reaches the error handling in invoke instead.
         */
        private fun scheduleAgendaNotifications(): Observable<TodayFeature.Effect> {
            return scheduleAgendaNotificationsUseCase()
                    .andThen(Observable.just(Effect.NoEffect))
        }

        /**
         * Unlike requestCalendarPermission, a missing or denied permission here gives an empty
         * event list rather than an error, so the screen still shows activities.
         */
        private fun requestEventsPermission(
            state: TodayFeature.State, refreshingData: Boolean): Observable<Effect> {
            return when {
                rxPermission.isGranted(Manifest.permission.READ_CALENDAR) -> loadPhoneEvents(state)
                // During a refresh with no permission the list is emptied without asking the user.
                refreshingData -> Observable.just(Effect.PhoneEventsShown(emptyList()))
                else -> rxPermission.request(Manifest.permission.READ_CALENDAR)
                        .flatMapObservable { permission ->
                            if (rxPermission.isGranted(permission.name())) {
                                loadPhoneEvents(state)
                            } else {
                                Observable.just(Effect.PhoneEventsShown(emptyList()))
                            }
                        }
            }
        }

        /**
         * Same null filter rule as loadActivities. Events are fetched only when the filter shows
         * events and names at least one phone calendar; otherwise the list is cleared.
         */
        private fun loadPhoneEvents(state: TodayFeature.State): Observable<TodayFeature.Effect> {
            val filter = state.filter
                    ?: return noEffect()
            return if (filter.showEvents && !filter.getPhoneCalendarIds().isEmpty()) {
                // The use case takes epoch millis, so the ISO strings from State are parsed. A
                // date that fails to parse becomes 0L, for example an unparsable endDate gives the
                // range startTime to 0.
                val startTime = parseIsoDateTime(state.startDate)?.time ?: 0L
                val endTime = parseIsoDateTime(state.endDate)?.time ?: 0L
                getPhoneEventsUseCase(startTime, endTime, filter.getPhoneCalendarIds())
                        .toObservable()
                        .map <Effect> { Effect.PhoneEventsShown(it) }
                        .startWith(Effect.NoEffect)
            } else {
                Observable.just(Effect.PhoneEventsShown(emptyList()))
            }
        }

        /**
         * Emits the new filter as FilterUpdated; the Reducer stores it and the PostProcessor then
         * reloads activities and events with it.
         */
        private fun updateFilter(filter: AgendaFilterEntity): Observable<TodayFeature.Effect> {
            return Observable.just(Effect.FilterUpdated(filter))
        }

        /**
         * Saves the change through the use case, then patches the in-memory list so the screen
         * updates without reloading. The list comes from the state snapshot taken when the wish
         * arrived, and if the use case fails no ActivitiesShown is emitted.
         */
        private fun updateActivityCompletion(
            wish: TodayFeature.Wish.UpdateActivityCompletion, state: TodayFeature.State):
                Observable<Effect> {
            return updateActivityCompletionUseCase(
                    wish.nestedActivityId,
                    wish.completedTime,
                    wish.activityType)
                    .andThen(Observable.just<Effect>(Effect.ActivitiesShown(
                            state.activities.map {
                                // The use case gets nestedActivityId, but the local list is
                                // matched on activityId. Every activity with that id gets the new
                                // completedTime, which may be null.
                                if (it.activityId == wish.activityId) {
                                    it.copy(completedTime = wish.completedTime)
                                } else {
                                    it
                                }
                            }
                    )))
                    .startWith(Effect.NoEffect)
        }

        /**
         * Works like updateActivityCompletion, but saves and patches the importance flag instead
         * of the completion time.
         */
        private fun updateActivityImportance(
            wish: TodayFeature.Wish.UpdateActivityImportance, state: TodayFeature.State):
                Observable<Effect> {
            return updateActivityImportanceUseCase(
                    wish.nestedActivityId,
                    wish.isImportant,
                    wish.activityType)
                    .andThen(Observable.just<Effect>(Effect.ActivitiesShown(
                            state.activities.map {
                                // Every activity whose activityId matches gets isImportant set;
                                // the rest are kept as they are.
                                if (it.activityId == wish.activityId) {
                                    it.copy(isImportant = wish.isImportant)
                                } else {
                                    it
                                }
                            }
                    )))
                    .startWith(Effect.NoEffect)
        }

        /**
         * Used for wishes whose only outcome is News. It still yields one effect, since MVICore
         * calls the NewsPublisher once for each effect.
         */
        private fun noEffect(): Observable<Effect> {
            return Observable.just(Effect.NoEffect)
        }
    }

    // Maps each Effect to a new State through data class copy and never mutates the old one. The
    // when is exhaustive, so a new Effect subclass will not compile until it is handled here.
    object Reducer : (TodayFeature.State, TodayFeature.Effect) -> TodayFeature.State {
        override fun invoke(state: State, effect: Effect): State {
            return when (effect) {
                is TodayFeature.Effect.NoEffect -> state
                is TodayFeature.Effect.AgendaWidgetsLoaded ->
                    state.copy(widgets = effect.widgets)
                is TodayFeature.Effect.CurrentUserLoaded ->
                    state.copy(currentUser = effect.user)
                is TodayFeature.Effect.CalendarsLoaded ->
                    state.copy(calendars = effect.calendars)
                is TodayFeature.Effect.PhoneCalendarsLoaded ->
                    state.copy(phoneCalendars = effect.calendars)
                is TodayFeature.Effect.AgendaFilterLoaded ->
                    state.copy(filter = effect.filter)
                is TodayFeature.Effect.ActivityTypeLoaded ->
                    state.copy(activityTypes = effect.types)
                is TodayFeature.Effect.ActivitiesShown ->
                    state.copy(activities = effect.activities, isLoading = false)
                is TodayFeature.Effect.PhoneEventsShown ->
                    state.copy(phoneEvents = effect.events)
                is TodayFeature.Effect.FilterUpdated ->
                    state.copy(filter = effect.filter)
                is TodayFeature.Effect.LoadingStarted ->
                    state.copy(isLoading = true)
                is TodayFeature.Effect.ErrorOccurred ->
                    state.copy(isLoading = false, error = effect.error)
                is TodayFeature.Effect.ClearErrors ->
                    state.copy(error = null)
            }
        }
    }

    // Sees the original wish with each effect it causes. Each of the three click wishes yields a
    // single NoEffect, so each click publishes exactly one News; all other wishes publish nothing.
    object NewsPublisher : (TodayFeature.Wish, TodayFeature.Effect, TodayFeature.State) -> TodayFeature.News? {
        override fun invoke(wish: TodayFeature.Wish, effect: TodayFeature.Effect, state: TodayFeature.State): News? {
            return when (wish) {
                is TodayFeature.Wish.ShowActivity ->
                    News.ShowActivityClicked(wish.activity)
                is TodayFeature.Wish.ShowPhoneEvent ->
                    News.ShowPhoneEventClicked(wish.phoneEvent)
                is TodayFeature.Wish.OpenWidget ->
                    News.WidgetClicked(wish.type, state.currentUser)
                else -> null
            }
        }
    }

    // Chains loads after filter changes. Both a filter loaded from storage and one set by the user
    // trigger LoadActivitiesAndPhoneEvents, which runs only after the Reducer has stored the new
    // filter, so the load reads it from State.
    object PostProcessor : (TodayFeature.Wish, TodayFeature.Effect, TodayFeature.State) -> TodayFeature.Wish? {
        override fun invoke(wish: TodayFeature.Wish, effect: TodayFeature.Effect, state: TodayFeature.State): TodayFeature.Wish? {
            return when (effect) {
                is TodayFeature.Effect.AgendaFilterLoaded ->
                    Wish.LoadActivitiesAndPhoneEvents
                is TodayFeature.Effect.FilterUpdated ->
                    Wish.LoadActivitiesAndPhoneEvents
                else -> null
            }
        }
    }
}
