/*
 * Loads the user's saved contact searches and records which one is chosen, as an MVICore
 * actor-reducer feature. At startup the Bootstrapper sends one LoadSearches wish. The Actor turns
 * each wish into a stream of effects, which are delivered on the Android main thread. The Reducer
 * folds each effect into the immutable State. The NewsPublisher emits an outward event only when a
 * search is chosen.
 */
package com.prilelin.client.features.contacts.filter.savedsearches

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ContactsSearchEntity
import com.prilelin.client.domain.usecases.GetContactsSavedSearchUseCase
import com.prilelin.client.features.contacts.filter.savedsearches.ContactsSavedSearchesFeature.Effect
import com.prilelin.client.features.contacts.filter.savedsearches.ContactsSavedSearchesFeature.News
import com.prilelin.client.features.contacts.filter.savedsearches.ContactsSavedSearchesFeature.State
import com.prilelin.client.features.contacts.filter.savedsearches.ContactsSavedSearchesFeature.Wish
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class ContactsSavedSearchesFeature(
    initialState: State,
    getContactsSearchUseCase: GetContactsSavedSearchUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState,
    bootstrapper = Bootstrapper,
    actor = Actor(getContactsSearchUseCase),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * isLoading is set by LoadingStarted and cleared by either SearchesShown or ErrorOccurred.
     * error remains set until a ClearErrors effect arrives. No effect ever resets chosenSearch to
     * null.
     */
    data class State(
        val chosenSearch: ContactsSearchEntity? = null,
        val searches: List<ContactsSearchEntity> = emptyList(),
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Wish {
        object LoadSearches : Wish()
        class ChooseSearch(val search: ContactsSearchEntity) : Wish()
    }

    sealed class Effect {
        object LoadingStarted : Effect()
        class SearchesShown(val searches: List<ContactsSearchEntity>) : Effect()
        class SearchChosen(val search: ContactsSearchEntity) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        object NoEffect : Effect()
    }

    sealed class News {
        class SearchChosen(val search: ContactsSearchEntity) : News()
    }

    /**
     * Sends one LoadSearches wish when the feature starts, so the list loads without any request
     * from the UI.
     */
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> {
            return Observable.just(Wish.LoadSearches)
        }
    }

    class Actor(
        private val getContactsSearchUseCase: GetContactsSavedSearchUseCase
    ) : (State, Wish) -> Observable<out Effect> {
        /**
         * Both branches go through the shared onError wrapper, which is given ClearErrors and an
         * ErrorOccurred mapper. The result is then observed on the main thread, so every effect
         * reaches the Reducer there.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                is Wish.LoadSearches -> loadSearches()
                is Wish.ChooseSearch -> chooseSearch(wish.search)
            }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * startWith makes LoadingStarted the first effect, so a successful load yields
         * LoadingStarted followed by SearchesShown(list).
         */
        private fun loadSearches(): Observable<Effect> {
            return getContactsSearchUseCase().toObservable()
                .map<Effect> {
                    Effect.SearchesShown(it)
                }
                .startWith(Effect.LoadingStarted)
        }

        /**
         * Emits a single SearchChosen effect at once. It does not call the use case and does not
         * change the loading flag.
         */
        private fun chooseSearch(search: ContactsSearchEntity): Observable<Effect> {
            return Observable.just<Effect>(Effect.SearchChosen(search))
        }
    }

    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State {
            // SearchesShown replaces the whole list rather than merging into it. Choosing a search
            // leaves searches, isLoading and error unchanged.
            return when (effect) {
                is Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.SearchesShown -> state.copy(isLoading = false, searches = effect.searches)
                is Effect.SearchChosen -> state.copy(chosenSearch = effect.search)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                is Effect.ClearErrors -> state.copy(error = null)
                is Effect.NoEffect -> state
            }
        }
    }

    /**
     * Ignores the wish and the state. Each SearchChosen effect produces exactly one News, and
     * every other effect produces none.
     */
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? {
            return when (effect) {
                is Effect.SearchChosen -> News.SearchChosen(effect.search)
                else -> null
            }
        }
    }
}
