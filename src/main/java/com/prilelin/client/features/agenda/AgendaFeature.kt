/*
 * Runs the agenda screen as an MVICore feature in which every wish, whether from the UI or from
 * the bootstrapper, is passed unchanged as the action to Actor. Actor turns each wish into an
 * Observable of effects, observed on the Android main thread. Reducer folds each effect into a new
 * immutable State. NewsPublisher then looks at the wish, the effect and the reduced state to emit
 * one-off News for outside listeners. Some wishes exist only to produce News, so Actor answers
 * them with NoEffect just to keep that path running.
 */
package com.prilelin.client.features.agenda

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.AgendaFilterEntity
import com.prilelin.client.domain.entities.TodayWidgetEntity
import com.prilelin.client.domain.usecases.GetAgendaWidgetsUseCase
import com.prilelin.client.domain.usecases.GetCustomActivityTypesUseCase
import com.prilelin.client.domain.usecases.ScheduleAgendaNotificationsUseCase
import com.prilelin.client.features.agenda.AgendaFeature.Effect
import com.prilelin.client.features.agenda.AgendaFeature.Effect.*
import com.prilelin.client.features.agenda.AgendaFeature.News
import com.prilelin.client.features.agenda.AgendaFeature.News.*
import com.prilelin.client.features.agenda.AgendaFeature.State
import com.prilelin.client.features.agenda.AgendaFeature.Wish
import com.prilelin.client.features.agenda.AgendaFeature.Wish.*
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class AgendaFeature(
    initialState: State,
    getAgendaWidgetsUseCase: GetAgendaWidgetsUseCase,
    getActivityTypesUseCase: GetCustomActivityTypesUseCase,
    scheduleAgendaNotificationsUseCase: ScheduleAgendaNotificationsUseCase
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(getAgendaWidgetsUseCase, getActivityTypesUseCase, scheduleAgendaNotificationsUseCase),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {
    // At start this emits three wishes in order: load widgets, load activity types, schedule
    // notifications. Each one goes through Actor exactly like a UI wish.
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> =
            Observable.fromArray(LoadAgendaWidgets, LoadActivityTypes, ScheduleAgendaNotifications)
    }

    class Actor(
        private val getAgendaWidgetsUseCase: GetAgendaWidgetsUseCase,
        private val getActivityTypesUseCase: GetCustomActivityTypesUseCase,
        private val scheduleAgendaNotificationsUseCase: ScheduleAgendaNotificationsUseCase
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Several wishes share an effect. RefreshData reuses the widget load, and the four Add
         * wishes only hide the menu, because their date is read later by NewsPublisher from
         * state.activityDate. NavigateBack, ShowFilter, UpdateFilter and UpdateActivities change
         * no state and return NoEffect only so that News can be published. The result is passed to
         * the project's onError helper with ClearErrors and a factory that wraps the throwable in
         * ErrorOccurred. It is then observed on the main thread.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                is LoadAgendaWidgets -> loadAgendaWidgets()
                is LoadActivityTypes -> loadActivityTypes()
                is ScheduleAgendaNotifications -> scheduleAgendaNotifications()
                is NavigateBack,
                is ShowFilter -> noEffect()
                is RefreshData -> loadAgendaWidgets()
                is ShowAddNewActivityMenu -> showAddNewActivityMenu(wish.date)
                is HideAddNewActivityMenu -> hideAddNewActivityMenu()
                is AddTask -> hideAddNewActivityMenu()
                is AddEvent -> hideAddNewActivityMenu()
                is AddCall -> hideAddNewActivityMenu()
                is AddCustomActivity -> hideAddNewActivityMenu()
                is UpdateFilter,
                is UpdateActivities -> noEffect()
                is ChangePage -> changePage(wish.currentItem)
            }.onError(ClearErrors) { ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * startWith makes NoEffect come before AgendaWidgetsLoaded. For RefreshData, NewsPublisher
         * reacts only to that leading NoEffect, so RefreshDataRequested is emitted once, when the
         * refresh starts, and not again when the widgets arrive.
         */
        private fun loadAgendaWidgets(): Observable<Effect> =
            getAgendaWidgetsUseCase()
                .toObservable()
                .map<Effect> { AgendaWidgetsLoaded(it) }
                .startWith(NoEffect)

        private fun loadActivityTypes(): Observable<Effect> =
            getActivityTypesUseCase()
                .toObservable()
                .map<Effect> { ActivityTypeLoaded(it) }
                .startWith(NoEffect)

        /**
         * Emits a single NoEffect only after the use case's andThen chain reaches it, so State
         * does not change here.
         */
        private fun scheduleAgendaNotifications(): Observable<Effect> =
            scheduleAgendaNotificationsUseCase()
                .andThen(Observable.just(NoEffect))

        private fun showAddNewActivityMenu(date: String): Observable<Effect> =
            Observable.just(AddNewActivityMenuShown(date))

        private fun hideAddNewActivityMenu(): Observable<Effect> =
            Observable.just(AddNewActivityMenuHidden)

        private fun changePage(item: AgendaScreenType): Observable<Effect> =
            Observable.just(PageChanged(item))

        private fun noEffect(): Observable<Effect> =
            Observable.just(NoEffect)
    }

    // Branches are checked top to bottom and the first match wins, so wish checks come before the
    // PageChanged check. An Add wish yields null when activityDate is null, meaning the menu was
    // never shown. For example, ShowAddNewActivityMenu("d") stores "d", and a later AddTask emits
    // AddTaskClicked("d"). Hiding the menu does not clear activityDate, so later Add wishes reuse
    // the last shown date.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override operator fun invoke(
            wish: Wish, effect: Effect, state: State
        ): News? =
            when {
                wish is NavigateBack -> BackClicked
                wish is ShowFilter -> ShowFilterClicked
                wish is AddTask -> state.activityDate?.let { AddTaskClicked(it) }
                wish is AddEvent -> state.activityDate?.let { AddEventClicked(it) }
                wish is AddCall -> state.activityDate?.let { AddCallClicked(it) }
                wish is AddCustomActivity -> state.activityDate?.let { AddCustomActivityClicked(it, wish.typeId) }
                // The inEventId comes from the tab selected at the time the wish is handled.
                wish is UpdateFilter -> FilterUpdated(wish.filter, state.currentTabItem.inEventId)
                wish is UpdateActivities -> ActivitiesUpdated(state.currentTabItem.inEventId)
                // Requiring NoEffect ties this to the leading effect of loadAgendaWidgets, so the
                // AgendaWidgetsLoaded effect from the same refresh publishes nothing.
                wish is RefreshData && effect is NoEffect -> RefreshDataRequested(state.currentTabItem.inEventId)
                // A PageChanged effect comes only from a ChangePage wish. Moving to any page other
                // than Today publishes no News.
                effect is PageChanged -> if (effect.currentItem is AgendaScreenType.Today) TodayShown else null
                else -> null
            }
    }

    // NoEffect and ClearErrors return the same state instance. AddNewActivityMenuHidden clears
    // only the visibility flag and leaves activityDate in place for NewsPublisher. ErrorOccurred
    // resets isLoading without writing the error field.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                is NoEffect -> state
                is AgendaWidgetsLoaded -> state.copy(widgets = effect.widgets)
                is ActivityTypeLoaded -> state.copy(activityTypes = effect.types)
                is PageChanged -> state.copy(currentTabItem = effect.currentItem)
                is AddNewActivityMenuShown -> state.copy(addNewActivityMenuVisible = true, activityDate = effect.date)
                is AddNewActivityMenuHidden -> state.copy(addNewActivityMenuVisible = false)
                is LoadingStarted -> state.copy(isLoading = true)
                is ErrorOccurred -> state.copy(isLoading = false)
                is ClearErrors -> state
            }
    }

    /**
     * wish is message from UI which should be handled by [Actor]
     */
    sealed class Wish {
        data class UpdateFilter(val filter: AgendaFilterEntity) : Wish()
        data class ShowAddNewActivityMenu(val date: String) : Wish()
        data class ChangePage(val currentItem: AgendaScreenType) : Wish()
        /**
         * typeId is not used by Actor or Reducer and is passed straight into
         * AddCustomActivityClicked.
         */
        data class AddCustomActivity(val typeId: String) : Wish()

        object LoadAgendaWidgets : Wish()
        object LoadActivityTypes : Wish()
        object ScheduleAgendaNotifications : Wish()
        object HideAddNewActivityMenu : Wish()
        object AddTask : Wish()
        object AddEvent : Wish()
        object AddCall : Wish()
        object NavigateBack : Wish()
        object ShowFilter : Wish()
        object UpdateActivities : Wish()
        object RefreshData : Wish()
    }

    /**
     * news is message to output from the feature, e.g. to another feature
     */
    sealed class News {
        data class AddTaskClicked(val date: String) : News()
        data class AddEventClicked(val date: String) : News()
        data class AddCallClicked(val date: String) : News()
        data class AddCustomActivityClicked(val date: String, val typeId: String) : News()
        data class FilterUpdated(val filter: AgendaFilterEntity, val inEventId: String) : News()
        data class ActivitiesUpdated(val inEventId: String) : News()
        data class RefreshDataRequested(val inEventId: String) : News()
        object BackClicked : News()
        object ShowFilterClicked : News()
        object TodayShown : News()
    }

    /**
     * effect is a message from a [Actor] which should be handled by [Reducer]
     */
    sealed class Effect {
        data class AgendaWidgetsLoaded(val widgets: List<TodayWidgetEntity>) : Effect()
        data class ActivityTypeLoaded(val types: List<ActivityTypeEntity>) : Effect()
        data class PageChanged(val currentItem: AgendaScreenType) : Effect()
        data class AddNewActivityMenuShown(val date: String) : Effect()
        data class ErrorOccurred(val error: Throwable) : Effect()

        /**
         * Used as a filler effect so that wishes which change nothing still reach NewsPublisher.
         */
        object NoEffect : Effect()
        object AddNewActivityMenuHidden : Effect()
        object LoadingStarted : Effect()
        object ClearErrors : Effect()
    }

    // Only tabItems and currentTabItem have no default. All the other fields start empty, false or
    // null until effects fill them in.
    data class State(
        val tabItems: List<AgendaScreenType>,
        val currentTabItem: AgendaScreenType,
        val activityTypes: List<ActivityTypeEntity> = emptyList(),
        val widgets: List<TodayWidgetEntity> = emptyList(),
        val addNewActivityMenuVisible: Boolean = false,
        val activityDate: String? = null,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    ) {
        /**
         * Removes every "+" from each widget's count string, parses the result as an Int and sums
         * the values. For example, counts "3" and "9+" give 12, and an empty widget list gives 0.
         * A count that is still not numeric after the "+" signs are removed, such as an empty
         * string, makes toInt throw NumberFormatException.
         */
        val todayCount: Int get() = widgets.sumBy { it.count.replace("+","").toInt() }
    }
}
