/*
 * Runs the group chooser as an MVICore actor-reducer feature: the bootstrapper loads all groups
 * once, the actor turns wishes into effects and the reducer keeps the full list apart from the
 * chosen groups. A click only rewrites State.groups. The news publisher sends the choice out on
 * SaveSelection, or right after a click in single mode, and sends BackClicked on NavigateBack.
 */
package com.prilelin.client.features.choosegroups

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.SelectionType
import com.prilelin.client.domain.entities.UsersGroupEntity
import com.prilelin.client.domain.usecases.GetUsersGroupsUseCase
import com.prilelin.client.features.choosegroups.ChooseGroupsFeature.Effect
import com.prilelin.client.features.choosegroups.ChooseGroupsFeature.News
import com.prilelin.client.features.choosegroups.ChooseGroupsFeature.State
import com.prilelin.client.features.choosegroups.ChooseGroupsFeature.Wish
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class ChooseGroupsFeature(
    state: State,
    getUsersGroupsUseCase: GetUsersGroupsUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState = state,
    bootstrapper = Bootstrapper,
    actor = Actor(getUsersGroupsUseCase),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * groups - the groups chosen so far; allGroups - the company's groups shown in the list.
     */
    data class State(
        val selectionType: SelectionType,
        val groups: List<UsersGroupEntity> = emptyList(),
        val allGroups: List<UsersGroupEntity> = emptyList(),
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Wish {
        object LoadGroups : Wish()
        class ChooseGroup(val group: UsersGroupEntity, val isSelected: Boolean) : Wish()
        object SaveSelection : Wish()
        object NavigateBack : Wish()
    }

    sealed class Effect {
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        class GroupsShown(val groups: List<UsersGroupEntity>) : Effect()
        class GroupsChosen(val groups: List<UsersGroupEntity>) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    sealed class News {
        object BackClicked : News()
        class GroupsChosen(val groups: List<UsersGroupEntity>) : News()
    }

    /**
     * Emits LoadGroups once when the feature starts, so the list loads without a UI event.
     */
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadGroups)
    }

    class Actor(private val getUsersGroupsUseCase: GetUsersGroupsUseCase) : (State, Wish) -> Observable<Effect> {

        /**
         * Effects are delivered on the Android main thread. SaveSelection and NavigateBack produce
         * a single NoEffect, so the news publisher still runs for them.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                Wish.LoadGroups -> loadGroups()
                is Wish.ChooseGroup -> chooseGroup(wish, state)
                Wish.SaveSelection, Wish.NavigateBack -> Observable.just<Effect>(Effect.NoEffect)
            }
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * Emits LoadingStarted before the use case answers, then one GroupsShown with the whole
         * list; there is no paging here.
         */
        private fun loadGroups(): Observable<Effect> =
            getUsersGroupsUseCase()
                .toObservable()
                .map<Effect> { Effect.GroupsShown(it) }
                .startWith(Effect.LoadingStarted)

        // Single choice replaces the earlier one; the other types add or remove the clicked group.
        private fun chooseGroup(wish: Wish.ChooseGroup, state: State): Observable<Effect> {
            // In single mode the clicked group becomes the only choice whatever its flag, so a
            // click cannot empty it. Otherwise a true isSelected removes the group by groupId and
            // a false one appends it. With [A, B], clicking B while selected gives [A], and
            // clicking C while unselected gives [A, B, C].
            val groups = when {
                state.selectionType == SelectionType.Single -> listOf(wish.group)
                wish.isSelected -> state.groups.filterNot { it.groupId == wish.group.groupId }
                else -> state.groups + wish.group
            }
            return Observable.just<Effect>(Effect.GroupsChosen(groups))
        }
    }

    /**
     * LoadingStarted only raises isLoading. GroupsShown replaces allGroups and lowers it, and
     * ErrorOccurred lowers it while keeping the last list.
     */
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect -> state
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.GroupsShown -> state.copy(allGroups = effect.groups, isLoading = false)
                is Effect.GroupsChosen -> state.copy(groups = effect.groups)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                Effect.ClearErrors -> state.copy(error = null)
            }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        /**
         * MVICore calls this with the state after the reducer, so in single mode the published
         * list already holds the clicked group.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when (wish) {
                Wish.NavigateBack -> News.BackClicked
                // A single choice is final: it is published at once.
                is Wish.ChooseGroup -> if (state.selectionType == SelectionType.Single) News.GroupsChosen(state.groups) else null
                Wish.SaveSelection -> News.GroupsChosen(state.groups)
                else -> null
            }
    }
}
