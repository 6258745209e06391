/*
 * Runs the user chooser as an MVICore actor-reducer feature: the bootstrapper loads users once,
 * asking the use case to leave out State.excludedUsersIds, and the reducer keeps that list apart
 * from the chosen users. A click rewrites State.users, with a null or unassigned user standing for
 * no user. The news publisher sends the choice out on SaveSelection, or at once after a click in
 * single mode, and sends BackClicked on NavigateBack.
 */
package com.prilelin.client.features.chooseusers

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.SelectionType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.features.chooseusers.ChooseUsersFeature.Effect
import com.prilelin.client.features.chooseusers.ChooseUsersFeature.News
import com.prilelin.client.features.chooseusers.ChooseUsersFeature.State
import com.prilelin.client.features.chooseusers.ChooseUsersFeature.Wish
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class ChooseUsersFeature(
    state: State,
    getAllUsersUseCase: GetAllUsersUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState = state,
    bootstrapper = Bootstrapper,
    actor = Actor(getAllUsersUseCase),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * users - the users chosen so far; allUsers - the company's users shown in the list, without
     * the excluded ones.
     */
    data class State(
        val selectionType: SelectionType,
        val users: List<UserEntity> = emptyList(),
        val excludedUsersIds: List<String> = emptyList(),
        val hasUnassigned: Boolean = false,
        val allUsers: List<UserEntity> = emptyList(),
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Wish {
        object LoadUsers : Wish()
        // A null user is the "unassigned" row.
        class ChooseUser(val user: UserEntity?, val isSelected: Boolean) : Wish()
        object SaveSelection : Wish()
        object NavigateBack : Wish()
    }

    sealed class Effect {
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        class UsersShown(val users: List<UserEntity>) : Effect()
        class UsersChosen(val users: List<UserEntity>) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    sealed class News {
        object BackClicked : News()
        class UsersChosen(val users: List<UserEntity>) : News()
    }

    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadUsers)
    }

    class Actor(private val getAllUsersUseCase: GetAllUsersUseCase) : (State, Wish) -> Observable<Effect> {

        /**
         * Effects are delivered on the Android main thread. SaveSelection and NavigateBack emit
         * one NoEffect, so the news publisher still sees them.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                Wish.LoadUsers -> loadUsers(state)
                is Wish.ChooseUser -> chooseUser(wish, state)
                Wish.SaveSelection, Wish.NavigateBack -> Observable.just<Effect>(Effect.NoEffect)
            }
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * The exclusion list is read from the state at the time of the wish, and LoadingStarted
         * comes before any result.
         */
        private fun loadUsers(state: State): Observable<Effect> =
            getAllUsersUseCase(excludedUsersIds = state.excludedUsersIds)
                .map<Effect> { Effect.UsersShown(it) }
                .startWith(Effect.LoadingStarted)

        // Single choice replaces the earlier one; the other types add or remove the clicked user.
        // The unassigned row stands for no user, so it clears the choice.
        private fun chooseUser(wish: Wish.ChooseUser, state: State): Observable<Effect> {
            // A user whose isUnassigned flag is set counts the same as a null one. Single mode
            // gives [U] for a real user and [] for unassigned. In other modes with [U1, U2],
            // clicking U2 while selected gives [U1], clicking U3 while unselected gives [U1, U2,
            // U3], and the unassigned row gives [].
            val user = wish.user?.takeUnless { it.isUnassigned }
            val users = when {
                state.selectionType == SelectionType.Single -> listOfNotNull(user)
                user == null -> emptyList()
                wish.isSelected -> state.users.filterNot { it.userId == user.userId }
                else -> state.users + user
            }
            return Observable.just<Effect>(Effect.UsersChosen(users))
        }
    }

    /**
     * UsersShown replaces allUsers and ends loading. UsersChosen only touches the chosen list, so
     * the rows stay while selections change.
     */
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect -> state
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.UsersShown -> state.copy(allUsers = effect.users, isLoading = false)
                is Effect.UsersChosen -> state.copy(users = effect.users)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                Effect.ClearErrors -> state.copy(error = null)
            }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        /**
         * MVICore calls this with the state after the reducer, so a single-mode click publishes
         * the new choice, which is an empty list after the unassigned row.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when (wish) {
                Wish.NavigateBack -> News.BackClicked
                // A single choice is final: it is published at once.
                is Wish.ChooseUser -> if (state.selectionType == SelectionType.Single) News.UsersChosen(state.users) else null
                Wish.SaveSelection -> News.UsersChosen(state.users)
                else -> null
            }
    }
}
