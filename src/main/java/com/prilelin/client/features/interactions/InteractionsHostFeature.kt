/*
 * Runs the interactions host screen as an MVICore feature. When the feature starts, the
 * bootstrapper sends a single LoadActivityTypes wish. The actor turns each wish into effects,
 * which are delivered on the Android main thread. The reducer folds those effects into the
 * immutable State, and the news publisher turns wishes into one-off news for the screen. Each Add*
 * news carries the state's contact and deal plus the current tab's inEventId. State holds the
 * loaded custom activity types and whether the add-new-activity menu is visible.
 */
package com.prilelin.client.features.interactions

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.usecases.GetCustomActivityTypesUseCase
import com.prilelin.client.features.interactions.InteractionsHostFeature.Effect
import com.prilelin.client.features.interactions.InteractionsHostFeature.News
import com.prilelin.client.features.interactions.InteractionsHostFeature.State
import com.prilelin.client.features.interactions.InteractionsHostFeature.Wish
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Wires the nested Actor, Reducer, Bootstrapper and NewsPublisher into the base feature. Only the
 * actor needs the use case, so it alone is built per instance; the others are stateless objects.
 */
class InteractionsHostFeature(
    initialState: State,
    getActivityTypesUseCase: GetCustomActivityTypesUseCase
) :
    ActorReducerFeature<Wish, Effect, State, News>(
        initialState = initialState,
        actor = InteractionsHostFeature.Actor(getActivityTypesUseCase),
        reducer = InteractionsHostFeature.Reducer,
        bootstrapper = InteractionsHostFeature.Bootstrapper,
        newsPublisher = InteractionsHostFeature.NewsPublisher
    ) {

    /**
     * Either contact or deal may be null, and both are forwarded as they are into every
     * Add*Clicked news. activityTypes stays empty until ActivityTypeLoaded arrives.
     */
    data class State(
        val contact: ContactEntity?,
        val deal: NewDealEntity?,
        val activityTypes: List<ActivityTypeEntity> = listOf(),
        val addNewActivityMenuVisible: Boolean = false
    )

    /**
     * Each Add* wish does two things: the actor hides the menu, and the news publisher emits the
     * matching Add*Clicked news.
     */
    sealed class Wish {
        class ChangePage(val currentItem: InteractionsTabItem) : Wish()
        class UpdatePage(val currentItem: InteractionsTabItem) : Wish()
        object LoadActivityTypes : Wish()
        object CloseScreen : Wish()
        object ShowAddNewActivityMenu: Wish()
        object HideAddNewActivityMenu: Wish()
        class AddTask(val currentItem: InteractionsTabItem) : Wish()
        class AddEvent(val currentItem: InteractionsTabItem) : Wish()
        class AddCall(val currentItem: InteractionsTabItem) : Wish()
        class AddDeal(val currentItem: InteractionsTabItem) : Wish()
        class AddNote(val currentItem: InteractionsTabItem) : Wish()
        class AddCustomActivity(val currentItem: InteractionsTabItem, val typeId: String) : Wish()
    }

    /**
     * ErrorOccurred, ClearErrors and NoEffect leave State unchanged in the reducer. NoEffect lets
     * every actor branch return an observable even when nothing changes.
     */
    sealed class Effect {
        class ActivityTypeLoaded(val types: List<ActivityTypeEntity>) : Effect()
        object AddNewActivityMenuShown: Effect()
        object AddNewActivityMenuHidden: Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        object NoEffect : Effect()
    }

    /**
     * inEventId is read from the InteractionsTabItem attached to the wish, so it reflects the tab
     * the wish came from.
     */
    sealed class News {
        class PageChanged(val inEventId: String) : News()
        class PageUpdated(val inEventId: String): News()
        object BackClicked : News()
        class AddTaskClicked(
            val contact: ContactEntity?,
            val deal: NewDealEntity?,
            val inEventId: String
        ) : News()
        class AddEventClicked(
            val contact: ContactEntity?,
            val deal: NewDealEntity?,
            val inEventId: String
        ) : News()
        class AddCallClicked(
            val contact: ContactEntity?,
            val deal: NewDealEntity?,
            val inEventId: String
        ) : News()
        class AddDealClicked(
            val contact: ContactEntity?,
            val deal: NewDealEntity?,
            val inEventId: String
        ) : News()
        class AddNoteClicked(
            val contact: ContactEntity?,
            val deal: NewDealEntity?,
            val inEventId: String
        ) : News()
        class AddCustomActivityClicked(
            val contact: ContactEntity?,
            val deal: NewDealEntity?,
            val typeId: String,
            val inEventId: String
        ) : News()
    }

    /**
     * Loading starts on its own here, so activity types are fetched without any wish from the UI.
     */
    object Bootstrapper : () -> Observable<out Wish> {
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadActivityTypes)
    }

    /**
     * MVICore calls this once per effect. Every wish mapped here makes the actor emit exactly one
     * effect, so each produces one news. Giving any of those branches extra effects would repeat
     * the news.
     */
    object NewsPublisher : Function3<Wish, Effect, State, News?> {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? {
            // ShowAddNewActivityMenu, HideAddNewActivityMenu and LoadActivityTypes fall to the
            // else branch and publish nothing.
            return when (wish) {
                is Wish.CloseScreen -> News.BackClicked
                is Wish.AddTask -> News.AddTaskClicked(state.contact, state.deal, wish.currentItem.inEventId)
                is Wish.AddEvent -> News.AddEventClicked(state.contact, state.deal, wish.currentItem.inEventId)
                is Wish.AddCall -> News.AddCallClicked(state.contact, state.deal, wish.currentItem.inEventId)
                is Wish.AddDeal -> News.AddDealClicked(state.contact, state.deal, wish.currentItem.inEventId)
                is Wish.AddNote -> News.AddNoteClicked(state.contact, state.deal, wish.currentItem.inEventId)
                is Wish.AddCustomActivity -> News.AddCustomActivityClicked(state.contact, state.deal, wish.typeId, wish.currentItem.inEventId)
                is Wish.ChangePage -> News.PageChanged(wish.currentItem.inEventId)
                is Wish.UpdatePage -> News.PageUpdated(wish.currentItem.inEventId)
                else -> null
            }
        }
    }

    class Actor(
        private val getActivityTypesUseCase: GetCustomActivityTypesUseCase
    ) : Function2<State, Wish, Observable<out Effect>> {
        /**
         * The when is an expression over a sealed class, so it must cover every Wish. A new Wish
         * subclass will not compile until it is handled here. The project's onError helper
         * receives ClearErrors and a mapper to ErrorOccurred before results move to the main
         * thread.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                is Wish.LoadActivityTypes -> loadActivityTypes()
                is Wish.CloseScreen -> noEffect()
                is Wish.ShowAddNewActivityMenu -> showAddNewActivityMenu()
                is Wish.HideAddNewActivityMenu -> hideAddNewActivityMenu()
                is Wish.AddTask -> hideAddNewActivityMenu()
                is Wish.AddEvent -> hideAddNewActivityMenu()
                is Wish.AddCall -> hideAddNewActivityMenu()
                is Wish.AddDeal -> hideAddNewActivityMenu()
                is Wish.AddNote -> hideAddNewActivityMenu()
                is Wish.AddCustomActivity -> hideAddNewActivityMenu()
                is Wish.ChangePage -> noEffect()
                is Wish.UpdatePage -> noEffect()
            }
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * The NoEffect from startWith is emitted before the use case result. A successful load
         * therefore yields NoEffect, then ActivityTypeLoaded with the list that replaces
         * state.activityTypes.
         */
        private fun loadActivityTypes() = getActivityTypesUseCase().toObservable()
            .map<Effect> { Effect.ActivityTypeLoaded(it) }
            .startWith(Effect.NoEffect)

        private fun showAddNewActivityMenu() = Observable.just<Effect>(Effect.AddNewActivityMenuShown)

        /**
         * Shared by HideAddNewActivityMenu and every Add* wish, so starting an add action closes
         * the menu.
         */
        private fun hideAddNewActivityMenu() = Observable.just<Effect>(Effect.AddNewActivityMenuHidden)

        private fun noEffect() = Observable.just<Effect>(Effect.NoEffect)
    }

    /**
     * Pure function that returns copies, so earlier State instances are never mutated. The when is
     * exhaustive over Effect, so a new effect must be handled here as well.
     */
    object Reducer : Function2<State, Effect, State> {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                is Effect.ActivityTypeLoaded -> state.copy(activityTypes = effect.types)
                is Effect.AddNewActivityMenuShown -> state.copy(addNewActivityMenuVisible = true)
                is Effect.AddNewActivityMenuHidden -> state.copy(addNewActivityMenuVisible = false)
                is Effect.ErrorOccurred, Effect.ClearErrors, Effect.NoEffect -> state
            }
    }
}
