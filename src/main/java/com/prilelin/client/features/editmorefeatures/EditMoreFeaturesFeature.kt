/*
 * Runs the screen state for choosing which navigation items sit in the main tab bar and which stay
 * in the other list. The Bootstrapper sends a load wish at start. The Actor turns each wish into a
 * stream of effects from the use cases, the Reducer folds those effects into State, and the
 * NewsPublisher emits one-off news after a save or a back press. Saving reads the lists from the
 * current State, so edits must arrive through UpdateNavigationItems before SaveNavigationItems.
 */
package com.prilelin.client.features.editmorefeatures

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.domain.errors.MaxMainTabCountError
import com.prilelin.client.domain.errors.MinMainTabCountError
import com.prilelin.client.domain.usecases.ChangeMainNavigationMenuUseCase
import com.prilelin.client.domain.usecases.GetMainNavigationMenuUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class EditMoreFeaturesFeature(
    getMainNavigationMenuUseCase: GetMainNavigationMenuUseCase,
    changeMainNavigationMenuUseCase: ChangeMainNavigationMenuUseCase
) : ActorReducerFeature<EditMoreFeaturesFeature.Wish, EditMoreFeaturesFeature.Effect, EditMoreFeaturesFeature.State, EditMoreFeaturesFeature.News>(
    initialState = State(),
    bootstrapper = Bootstrapper,
    actor = Actor(getMainNavigationMenuUseCase, changeMainNavigationMenuUseCase),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    sealed class Effect {
        object LoadingStarted : Effect()
        object NoEffect : Effect()
        data class MainNavigationItemsLoaded(
            val mainItems: List<NimbleNavigationItem>,
            val otherItems: List<NimbleNavigationItem>
        ) : Effect()
        object NavigationItemsSaved : Effect()
        data class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    data class State(
        val mainNavigationItems: List<NimbleNavigationItem> = listOf(),
        val otherNavigationItems: List<NimbleNavigationItem> = listOf(),
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Wish {
        object LoadNavigationItems : Wish()
        object SaveNavigationItems : Wish()
        object NavigateBack : Wish()
        data class UpdateNavigationItems(
            val mainItems: List<NimbleNavigationItem>,
            val otherItems: List<NimbleNavigationItem>
        ) : Wish()
    }

    sealed class News {
        object SaveClicked : News()
        object BackClicked : News()
    }

    /**
     * ErrorOccurred keeps both lists and only ends loading, so a failed save leaves the user's
     * edits in place.
     */
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State = when (effect) {
            is Effect.LoadingStarted -> state.copy(isLoading = true)
            is Effect.MainNavigationItemsLoaded -> state.copy(
                mainNavigationItems = effect.mainItems,
                otherNavigationItems = effect.otherItems,
                isLoading = false
            )
            is Effect.NavigationItemsSaved -> state.copy(isLoading = false)
            is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
            is Effect.ClearErrors -> state.copy(error = null)
            is Effect.NoEffect -> state
        }
    }

    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadNavigationItems)
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? = when {
            // The effect is checked first, so a successful save yields SaveClicked whatever the
            // wish was. NavigateBack only ever produces NoEffect, so it falls through to
            // BackClicked.
            effect is Effect.NavigationItemsSaved -> News.SaveClicked
            wish is Wish.NavigateBack -> News.BackClicked
            else -> null
        }
    }

    class Actor(
        private val getMainNavigationMenuUseCase: GetMainNavigationMenuUseCase,
        private val changeMainNavigationMenuUseCase: ChangeMainNavigationMenuUseCase
    ) : (State, Wish) -> Observable<Effect> {
        /**
         * The lambda that follows wraps a failure, such as a tab-count error from saving, into
         * ErrorOccurred for the Reducer.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> = when (wish) {
            is Wish.LoadNavigationItems -> loadMainNavigationItems()
            is Wish.SaveNavigationItems -> saveMainNavigationItems(state)
            is Wish.UpdateNavigationItems -> updateNavigationItems(wish)
            is Wish.NavigateBack -> noEffect()
        }
            .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
            .observeOn(AndroidSchedulers.mainThread())

        /**
         * LoadingStarted is emitted before the use case result arrives.
         */
        private fun loadMainNavigationItems(): Observable<Effect> = getMainNavigationMenuUseCase()
            .map<Effect> { mainNavigationItems ->
                // Separate main navigation items and other navigation items
                val notMoreMainNavigationItems = mainNavigationItems
                    .filterNot { it == NimbleNavigationItem.More }
                // The other list is every enum value not in the loaded list, including More. For
                // example, if the loaded list is [A, B, More], the main list becomes [A, B] and
                // the other list is every value except A, B and More. If the loaded list lacks
                // More, More ends up in the other list.
                val allNavigationItemsWithoutMain = NimbleNavigationItem.values()
                    .toList()
                    .filterNot { mainNavigationItems.contains(it) }
                // Return loaded effect
                return@map Effect.MainNavigationItemsLoaded(
                    notMoreMainNavigationItems,
                    allNavigationItemsWithoutMain
                )
            }
            .startWith(Effect.LoadingStarted)

        /**
         * Only replaces the lists in State, with no validation or persistence. Limits are checked
         * at save time.
         */
        private fun updateNavigationItems(wish: Wish.UpdateNavigationItems): Observable<Effect> = Observable
            .just(
                Effect.MainNavigationItemsLoaded(
                    mainItems = wish.mainItems,
                    otherItems = wish.otherItems
                )
            )

        /**
         * Between 1 and MAX_TAB_COUNT items pass the checks. For example, 0 items give
         * MinMainTabCountError and 5 give MaxMainTabCountError. More is appended before
         * persisting, so up to 5 entries are stored. NavigationItemsSaved follows only after the
         * completable finishes.
         */
        private fun saveMainNavigationItems(state: State): Observable<Effect> = when {
            state.mainNavigationItems.isEmpty() -> Observable.error(MinMainTabCountError())
            state.mainNavigationItems.size > MAX_TAB_COUNT -> Observable.error(MaxMainTabCountError())
            else -> changeMainNavigationMenuUseCase(state.mainNavigationItems + NimbleNavigationItem.More)
                .andThen(Observable.just<Effect>(Effect.NavigationItemsSaved))
                .startWith(Effect.LoadingStarted)
        }

        /**
         * Leaves State unchanged but still passes through the NewsPublisher, which is how
         * NavigateBack becomes BackClicked.
         */
        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
    }

    private companion object {
        /**
         * Counts only the user-chosen items and excludes the More entry appended on save.
         */
        const val MAX_TAB_COUNT = 4
    }
}
