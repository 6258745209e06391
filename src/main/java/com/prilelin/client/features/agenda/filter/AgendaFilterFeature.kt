/*
 * Drives the agenda filter screen as an MVICore feature. At start the Bootstrapper emits five load
 * wishes, and every wish is passed on unchanged as an action to the Actor. The Actor turns each
 * one into a stream of effects, using the use cases and the calendar permission. The Reducer folds
 * those effects into State, and the NewsPublisher emits one-off news when the filter is saved or a
 * user or tag picker is opened. Edits stay only in state.filter until CloseScreen or SaveFilter
 * persists them, and every edit is dropped while state.filter is still null, which is the case
 * before AgendaFilterLoaded arrives.
 */
package com.prilelin.client.features.agenda.filter

import android.Manifest.permission
import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.AgendaFilterEntity
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.CalendarPermissionRequiredError
import com.prilelin.client.domain.usecases.GetAgendaFilterUseCase
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetCalendarsUseCase
import com.prilelin.client.domain.usecases.GetCustomActivityTypesUseCase
import com.prilelin.client.domain.usecases.GetPhoneCalendarsUseCase
import com.prilelin.client.domain.usecases.SetAgendaFilterUseCase
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Effect
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Effect.ActivityTypesLoaded
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Effect.AgendaFilterLoaded
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Effect.AssignedToChanged
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Effect.CalendarsLoaded
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Effect.ClearErrors
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Effect.EmptyCalendarsMessageHidden
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Effect.EmptyCalendarsMessageShown
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Effect.ErrorOccurred
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Effect.FilterChanged
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Effect.FilterSaved
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Effect.LoadingStarted
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Effect.NoEffect
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Effect.PhoneCalendarsLoaded
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Effect.TagsChanged
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Effect.UsersLoaded
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.News
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.State
import com.prilelin.client.features.agenda.filter.AgendaFilterFeature.Wish
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Receives the use cases and RxPermission only to build the Actor; the feature starts from an
 * empty State with no filter.
 */
class AgendaFilterFeature(
    getAgendaFilterUseCase: GetAgendaFilterUseCase,
    getCalendarsUseCase: GetCalendarsUseCase,
    getPhoneCalendarsUseCase: GetPhoneCalendarsUseCase,
    getActivityTypesUseCase: GetCustomActivityTypesUseCase,
    getAllUsersUseCase: GetAllUsersUseCase,
    setAgendaFilterUseCase: SetAgendaFilterUseCase,
    rxPermission: RxPermission
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = State(),
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getAgendaFilterUseCase,
        getCalendarsUseCase,
        getPhoneCalendarsUseCase,
        getActivityTypesUseCase,
        getAllUsersUseCase,
        setAgendaFilterUseCase,
        rxPermission
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    // Emits the load wishes in this order, but each one becomes its own asynchronous effect
    // stream, so their results can reach the Reducer in any order.
    object Bootstrapper : () -> Observable<out Wish> {
        override fun invoke(): Observable<Wish> = Observable.fromArray(
            Wish.LoadAgendaFilter,
            Wish.LoadUsers,
            Wish.LoadCalendars,
            Wish.LoadPhoneCalendars,
            Wish.LoadCustomActivityTypes
        )
    }

    class Actor(
        private val getAgendaFilterUseCase: GetAgendaFilterUseCase,
        private val getCalendarsUseCase: GetCalendarsUseCase,
        private val getPhoneCalendarsUseCase: GetPhoneCalendarsUseCase,
        private val getActivityTypesUseCase: GetCustomActivityTypesUseCase,
        private val getAllUsersUseCase: GetAllUsersUseCase,
        private val setAgendaFilterUseCase: SetAgendaFilterUseCase,
        private val rxPermission: RxPermission
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * Every branch returns an Observable of effects, and any error in it goes through the
         * project's onError helper together with ClearErrors and ErrorOccurred. Effects are then
         * delivered on the Android main thread. The when expression is exhaustive over the sealed
         * Wish, so a new Wish subtype will not compile until it gets a branch here.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                is Wish.LoadAgendaFilter -> loadAgendaFilter()
                is Wish.LoadUsers -> loadUsers()
                is Wish.LoadCalendars -> loadCalendars()
                is Wish.LoadPhoneCalendars -> requestCalendarPermission()
                is Wish.LoadCustomActivityTypes -> loadActivityTypes()
                is Wish.ChangeShowNimbleCalendar -> changeShowNimbleCalendar(wish.value, state)
                is Wish.ChangeShowPhoneCalendar -> changeShowPhoneCalendar(wish.value, state)
                is Wish.ChooseCalendar -> chooseCalendar(wish, state)
                is Wish.ChoosePhoneCalendar -> choosePhoneCalendar(wish, state)
                is Wish.ChangeShowTasks -> changeShowTasks(wish.value, state)
                is Wish.ChangeShowCalls -> changeShowCalls(wish.value, state)
                is Wish.ChangeShowEvents -> changeShowEvents(wish.value, state)
                is Wish.ChangeShowCustomActivities -> changeShowCustomActivities(wish.value, state)
                is Wish.ShowUsers -> noEffect()
                is Wish.ChangeAssignedTo -> changeAssignedTo(wish.users)
                is Wish.ShowTags -> noEffect()
                is Wish.ChangeTags -> changeTags(wish.tags)
                is Wish.SaveFilter -> saveFilter(wish.filter)
                is Wish.HideEmptyCalendarsMessage -> hideEmptyCalendarsMessage()
                is Wish.CloseScreen -> checkSelectedCalendars(state)
            }.onError(ClearErrors) { ErrorOccurred(it) }.observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Handles closing. If isCalendarsEmpty reports true, only the empty-calendars message is
         * shown and nothing is saved. With a loaded filter the current state.filter is persisted
         * through saveFilter. Without a filter nothing happens.
         */
        private fun checkSelectedCalendars(state: State): Observable<Effect> =
            when {
                state.filter?.isCalendarsEmpty() == true -> Observable.just(
                    EmptyCalendarsMessageShown
                )
                state.filter != null -> saveFilter(state.filter)
                else -> noEffect()
            }

        /**
         * Emits LoadingStarted first, so isLoading stays true until AgendaFilterLoaded or
         * ErrorOccurred clears it.
         */
        private fun loadAgendaFilter() =
            getAgendaFilterUseCase.invoke()
                .map<Effect> { AgendaFilterLoaded(it) }
                .startWith(LoadingStarted)

        /**
         * Starts with NoEffect rather than LoadingStarted, so loading users never touches the
         * isLoading flag.
         */
        private fun loadUsers() =
            getAllUsersUseCase.invoke()
                .map<Effect> { UsersLoaded(it) }
                .startWith(NoEffect)

        /**
         * The calendars use case result is converted with toObservable before it is mapped, and
         * the stream starts with NoEffect so the loading flag stays as it is.
         */
        private fun loadCalendars() =
            getCalendarsUseCase.invoke()
                .toObservable()
                .map<Effect> { CalendarsLoaded(it) }
                .startWith(NoEffect)

        /**
         * Loads phone calendars at once if READ_CALENDAR is already granted; otherwise it asks for
         * the permission first.
         */
        private fun requestCalendarPermission(): Observable<Effect> =
            if (rxPermission.isGranted(permission.READ_CALENDAR)) {
                loadPhoneCalendars()
            } else {
                // After the request it checks the grant again by the returned permission's name. A
                // denial produces CalendarPermissionRequiredError, which reaches the error
                // handling in invoke.
                rxPermission.request(permission.READ_CALENDAR)
                    .flatMapObservable { permission ->
                        return@flatMapObservable if (rxPermission.isGranted(permission.name())) {
                            loadPhoneCalendars()
                        } else {
                            Observable.error(CalendarPermissionRequiredError())
                        }
                    }
            }

        /**
         * Replaces state.phoneCalendars with the device calendars once they load.
         */
        private fun loadPhoneCalendars() =
            getPhoneCalendarsUseCase.invoke()
                .toObservable()
                .map<Effect> { PhoneCalendarsLoaded(it) }
                .startWith(NoEffect)

        /**
         * Loads the custom activity types that changeShowCustomActivities later uses to select
         * every type id.
         */
        private fun loadActivityTypes() =
            getActivityTypesUseCase.invoke()
                .toObservable()
                .map<Effect> { ActivityTypesLoaded(it) }
                .startWith(NoEffect)

        /**
         * Turning the switch on selects the id of every loaded calendar, and turning it off clears
         * the list. For example, loaded ids a and b with value true give calendars = [a, b]. With
         * a null filter the FilterChanged carries null and the state is unchanged.
         */
        private fun changeShowNimbleCalendar(value: Boolean, state: State): Observable<Effect> {
            val calendars = if (value) {
                state.calendars.map { it.calendarId }
            } else {
                emptyList()
            }
            val filter = state.filter?.copy(
                calendars = calendars
            )
            return Observable.just(
                FilterChanged(
                    filter
                )
            )
        }

        /**
         * Builds two parallel lists from the same phone calendars: the ids converted to Long and
         * the account name of each one. For example, two calendars in account acc with ids 3 and 5
         * give phoneCalendars = [3, 5] and phoneAccounts = [acc, acc].
         */
        private fun changeShowPhoneCalendar(value: Boolean, state: State): Observable<Effect> {
            val calendars = if (value) {
                state.phoneCalendars.map { it.calendarId.toLong() }
            } else {
                emptyList()
            }
            val phoneAccounts = if (value) {
                state.phoneCalendars.map { it.accountName }
            } else {
                emptyList()
            }
            val filter = state.filter?.copy(
                phoneCalendars = calendars,
                phoneAccounts = phoneAccounts
            )
            return Observable.just(
                FilterChanged(
                    filter
                )
            )
        }

        /**
         * isSelected is the state before the tap, so true removes the id and false adds it. The
         * copy block only runs when the filter is non-null, which is why state.filter.calendars
         * can be read there without a null check.
         */
        private fun chooseCalendar(wish: Wish.ChooseCalendar, state: State): Observable<Effect> {
            val filter = state.filter?.copy(
                calendars = state.filter.calendars.toMutableList().apply {
                    if (wish.isSelected) {
                        remove(wish.calendar.calendarId)
                    } else {
                        add(wish.calendar.calendarId)
                    }
                }
            )

            return Observable.just(FilterChanged(filter))
        }

        /**
         * Toggles the account name and the Long id together so that both lists change as a pair.
         */
        private fun choosePhoneCalendar(
            wish: Wish.ChoosePhoneCalendar,
            state: State
        ): Observable<Effect> {
            val filter = state.filter?.copy(
                phoneAccounts = state.filter.phoneAccounts.toMutableList().apply {
                    if (wish.isSelected) {
                        remove(wish.calendar.accountName)
                    } else {
                        add(wish.calendar.accountName)
                    }
                },
                phoneCalendars = state.filter.phoneCalendars.toMutableList().apply {
                    if (wish.isSelected) {
                        remove(wish.calendar.calendarId.toLong())
                    } else {
                        add(wish.calendar.calendarId.toLong())
                    }
                }
            )

            return Observable.just(FilterChanged(filter))
        }

        /**
         * This method and the two after it each copy a single boolean into the filter. A null
         * filter gives FilterChanged(null), which leaves the state unchanged.
         */
        private fun changeShowTasks(value: Boolean, state: State): Observable<Effect> =
            Observable.just(
                FilterChanged(
                    state.filter?.copy(
                        showTasks = value
                    )
                )
            )

        private fun changeShowCalls(value: Boolean, state: State): Observable<Effect> =
            Observable.just(
                FilterChanged(
                    state.filter?.copy(
                        showCalls = value
                    )
                )
            )

        private fun changeShowEvents(value: Boolean, state: State): Observable<Effect> =
            Observable.just(
                FilterChanged(
                    state.filter?.copy(
                        showEvents = value
                    )
                )
            )

        /**
         * Sets showCustom and, to match it, either every loaded activity type id or an empty list.
         * If the types have not loaded yet, turning the switch on selects nothing.
         */
        private fun changeShowCustomActivities(
            value: Boolean,
            state: State
        ): Observable<Effect> {
            val types = if (value) {
                state.activityTypes.map { it.typeId }
            } else {
                emptyList()
            }
            val filter = state.filter?.copy(
                showCustom = value,
                customTypes = types
            )
            return Observable.just(
                FilterChanged(
                    filter
                )
            )
        }

        /**
         * Passes the full user entities on; the Reducer reduces them to ids when it applies them.
         */
        private fun changeAssignedTo(users: List<UserEntity>): Observable<Effect> =
            Observable.just(
                AssignedToChanged(
                    users
                )
            )

        /**
         * Passes the tag entities on; the Reducer keeps only their names.
         */
        private fun changeTags(tags: List<TagEntity>): Observable<Effect> =
            Observable.just(
                TagsChanged(
                    tags
                )
            )

        /**
         * Emits LoadingStarted, then runs the save, and emits FilterSaved only after the save
         * completes. FilterSaved clears isLoading and triggers FilterUpdated news. A failed save
         * reaches ErrorOccurred, which also clears isLoading.
         */
        private fun saveFilter(filter: AgendaFilterEntity): Observable<Effect> =
            setAgendaFilterUseCase.invoke(filter)
                .andThen(Observable.just<Effect>(FilterSaved(filter)))
                .startWith(LoadingStarted)

        /**
         * Clears only the visibility flag and leaves the filter as it is.
         */
        private fun hideEmptyCalendarsMessage(): Observable<Effect> =
            Observable.just(EmptyCalendarsMessageHidden)

        /**
         * Used for ShowUsers and ShowTags, so those wishes still produce an effect and reach the
         * NewsPublisher, which is where their news is made.
         */
        private fun noEffect(): Observable<Effect> =
            Observable.just(NoEffect)
    }

    // Builds the new State only by copying the old one with the effect's data.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                is NoEffect -> state
                is LoadingStarted -> state.copy(isLoading = true)

                is AgendaFilterLoaded -> state.copy(
                    filter = effect.filter,
                    isLoading = false
                )

                is CalendarsLoaded -> state.copy(
                    calendars = effect.calendars
                )

                is PhoneCalendarsLoaded -> state.copy(
                    phoneCalendars = effect.calendars
                )

                is ActivityTypesLoaded -> state.copy(
                    activityTypes = effect.types
                )

                is UsersLoaded -> state.copy(
                    users = effect.users
                )

                is AssignedToChanged -> state.copy(
                    filter = state.filter?.copy(
                        assignedTo = effect.users.map { it.userId }
                    )
                )
                is TagsChanged -> state.copy(
                    filter = state.filter?.copy(
                        taggedWith = effect.tags.map { it.tagName ?: "" }
                    )
                )
                is FilterChanged -> state.copy(
                    filter = effect.filter
                )
                is FilterSaved -> state.copy(
                    isLoading = false
                )
                is EmptyCalendarsMessageShown -> state.copy(
                    emptyCalendarsMessageVisible = true
                )
                is EmptyCalendarsMessageHidden -> state.copy(
                    emptyCalendarsMessageVisible = false
                )
                is ErrorOccurred -> state.copy(
                    isLoading = false,
                    error = effect.error
                )
                is ClearErrors -> state.copy(
                    error = null
                )
            }
    }

    // Checks the conditions in order, so a FilterSaved effect takes priority over the wish that
    // caused it. Effects that match no condition publish nothing.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State) =
            when {
                effect is FilterSaved -> News.FilterUpdated(effect.filter)
                // Sends back the loaded users whose ids appear in filter.assignedTo. For example,
                // users with ids 1, 2 and 3 and assignedTo = [2] give only user 2. Assigned ids
                // with no loaded user are left out, and a null filter gives an empty list.
                wish is Wish.ShowUsers -> News.ChooseUsersClicked(state.users.filter { user -> state.filter?.assignedTo?.any { it == user.userId } ?: false })
                // Rebuilds each tag from its stored name only, because the filter keeps names
                // rather than full tag entities.
                wish is Wish.ShowTags -> News.ChooseTagsClicked(state.filter?.taggedWith?.map { TagEntity(tagName = it) } ?: emptyList())
                else -> null
            }
    }

    // Holds the loaded filter under edit together with the lists used to offer choices. filter
    // stays null until AgendaFilterLoaded, and the lists start out empty.
    data class State(
        val filter: AgendaFilterEntity? = null,
        val currentUser: UserEntity? = null,
        val calendars: List<CalendarEntity> = emptyList(),
        val phoneCalendars: List<CalendarEntity> = emptyList(),
        val activityTypes: List<ActivityTypeEntity> = emptyList(),
        val users: List<UserEntity> = emptyList(),
        val isLoading: Boolean = false,
        val emptyCalendarsMessageVisible: Boolean = false,
        val error: Throwable? = null
    )

    // Covers both the bootstrap loads and the user actions on the screen.
    sealed class Wish {
        object CloseScreen : Wish()

        object LoadAgendaFilter : Wish()
        object LoadUsers : Wish()
        object LoadCalendars : Wish()
        object LoadPhoneCalendars : Wish()
        object LoadCustomActivityTypes : Wish()

        class ChangeShowNimbleCalendar(val value: Boolean) : Wish()
        /**
         * isSelected is whether the calendar was selected before this tap.
         */
        class ChooseCalendar(val calendar: CalendarEntity, val isSelected: Boolean) : Wish()
        class ChangeShowPhoneCalendar(val value: Boolean) : Wish()
        /**
         * As with ChooseCalendar, isSelected is the selection before the tap, and it toggles both
         * the account name and the id.
         */
        class ChoosePhoneCalendar(val calendar: CalendarEntity, val isSelected: Boolean) : Wish()
        class ChangeShowTasks(val value: Boolean) : Wish()
        class ChangeShowCalls(val value: Boolean) : Wish()
        class ChangeShowEvents(val value: Boolean) : Wish()
        class ChangeShowCustomActivities(val value: Boolean) : Wish()
        object ShowUsers : Wish()
        class ChangeAssignedTo(val users: List<UserEntity>) : Wish()
        object ShowTags : Wish()
        class ChangeTags(val tags: List<TagEntity>) : Wish()

        object HideEmptyCalendarsMessage : Wish()

        /**
         * Persists the given filter directly, without the empty-calendars check that CloseScreen
         * performs.
         */
        class SaveFilter(val filter: AgendaFilterEntity) : Wish()
    }

    // Carries the results of the Actor's work to the Reducer; NoEffect changes nothing but still
    // reaches the NewsPublisher.
    sealed class Effect {
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        class AgendaFilterLoaded(val filter: AgendaFilterEntity) : Effect()
        class CalendarsLoaded(val calendars: List<CalendarEntity>) : Effect()
        class PhoneCalendarsLoaded(val calendars: List<CalendarEntity>) : Effect()
        class ActivityTypesLoaded(val types: List<ActivityTypeEntity>) : Effect()
        class UsersLoaded(val users: List<UserEntity>) : Effect()
        class AssignedToChanged(val users: List<UserEntity>) : Effect()
        class TagsChanged(val tags: List<TagEntity>) : Effect()
        /**
         * The filter can be null because the Actor copies from a state.filter that may not have
         * loaded yet.
         */
        class FilterChanged(val filter: AgendaFilterEntity?) : Effect()
        class FilterSaved(val filter: AgendaFilterEntity) : Effect()
        object EmptyCalendarsMessageShown : Effect()
        object EmptyCalendarsMessageHidden : Effect()
        object ClearErrors : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
    }

    // Carries one-off events to the screen: FilterUpdated after a save, and the current selections
    // when the user or tag picker is opened.
    sealed class News {
        class ChooseUsersClicked(val users: List<UserEntity>) : News()
        class ChooseTagsClicked(val tags: List<TagEntity>) : News()
        class FilterUpdated(val filter: AgendaFilterEntity) : News()
    }
}
