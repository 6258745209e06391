/*
 * Runs the deal chooser as an MVICore actor-reducer feature: the bootstrapper sends LoadDeals at
 * start, the actor turns each wish into a stream of effects, the reducer folds them into State and
 * the news publisher turns saving or going back into news. Loading is paged, through the list use
 * case when the query is empty and the search use case otherwise. Selection only edits State.deals
 * and leaves the screen as news on SaveSelection.
 */
package com.prilelin.client.features.choosedeals

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.SelectionType
import com.prilelin.client.domain.usecases.GetDealsUseCase
import com.prilelin.client.domain.usecases.SearchDealsUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import com.prilelin.client.features.choosedeals.ChooseDealsFeature.State

class ChooseDealsFeature(
    state: State,
    getDealsUseCase: GetDealsUseCase,
    searchDealsUseCase: SearchDealsUseCase
) : ActorReducerFeature<ChooseDealsFeature.Wish, ChooseDealsFeature.Effect, ChooseDealsFeature.State, ChooseDealsFeature.News>(
    initialState = state,
    bootstrapper = { Observable.just(Wish.LoadDeals) },
    actor = Actor(getDealsUseCase, searchDealsUseCase),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    // Pages are numbered from 1, and a page shorter than PER_PAGE marks the end. With 45 deals,
    // pages 1 and 2 bring 20 each, and page 3 brings 5 and sets areAllDataLoaded.
    private companion object {
        const val FIRST_PAGE = 1
        const val PER_PAGE = 20
    }

    // deals are the chosen ones, foundDeals the list shown: all deals, or the search result
    // while a query is set.
    data class State(
        val selectionType: SelectionType,
        val deals: List<DealEntity>,
        val foundDeals: List<DealEntity> = emptyList(),
        val query: String = "",
        val page: Int = FIRST_PAGE,
        val isSearchVisible: Boolean = false,
        val isLoading: Boolean = false,
        val isLoadingMore: Boolean = false,
        val areAllDataLoaded: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Wish {
        object LoadDeals : Wish()
        object LoadMoreDeals : Wish()
        object ShowSearch : Wish()
        object HideSearch : Wish()
        class SearchDeals(val query: String) : Wish()
        class ChooseDeal(val deal: DealEntity, val isSelected: Boolean) : Wish()
        object SaveSelection : Wish()
        object NavigateBack : Wish()
    }

    sealed class Effect {
        object NoEffect : Effect()
        object ClearErrors : Effect()
        class LoadingStarted(val query: String) : Effect()
        object LoadingMoreStarted : Effect()
        class DealsLoaded(val deals: List<DealEntity>, val allLoaded: Boolean) : Effect()
        class MoreDealsLoaded(val deals: List<DealEntity>, val page: Int, val allLoaded: Boolean) : Effect()
        class SearchVisibilityChanged(val isVisible: Boolean) : Effect()
        class SelectionChanged(val deals: List<DealEntity>) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
    }

    sealed class News {
        object BackClicked : News()
        class DealsChosen(val deals: List<DealEntity>) : News()
    }

    class Actor(
        private val getDealsUseCase: GetDealsUseCase,
        private val searchDealsUseCase: SearchDealsUseCase
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Effects of every wish are delivered on the Android main thread. SaveSelection and
         * NavigateBack emit a single NoEffect, which leaves the state as is but lets the news
         * publisher see the wish once.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> = when (wish) {
            Wish.LoadDeals -> loadDeals("")
            Wish.LoadMoreDeals -> loadMoreDeals(state)
            Wish.ShowSearch -> Observable.just<Effect>(Effect.SearchVisibilityChanged(true))
            // Hiding the search drops the query and shows all deals again.
            Wish.HideSearch -> Observable.concat(
                Observable.just<Effect>(Effect.SearchVisibilityChanged(false)),
                loadDeals("")
            )
            is Wish.SearchDeals -> loadDeals(wish.query)
            is Wish.ChooseDeal -> chooseDeal(state, wish.deal, wish.isSelected)
            Wish.SaveSelection -> Observable.just<Effect>(Effect.NoEffect)
            Wish.NavigateBack -> Observable.just<Effect>(Effect.NoEffect)
        }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
            .observeOn(AndroidSchedulers.mainThread())

        private fun request(query: String, page: Int) =
            if (query.isEmpty()) getDealsUseCase.invoke(page, PER_PAGE)
            else searchDealsUseCase.invoke(query, page, PER_PAGE)

        /**
         * Counts first-page loads across invocations of this actor; Volatile so that the read in a
         * load-more filter, which runs before observeOn on the thread the result arrives on, sees
         * increments made by later wishes.
         */
        @Volatile
        private var searchCount = 0

        /**
         * The counter goes up when the request is built, not when it answers. LoadingStarted,
         * which stores the query and resets page to 1, is emitted before the first page replaces
         * the list.
         */
        private fun loadDeals(query: String): Observable<Effect> =
            request(query, FIRST_PAGE).also { searchCount++ }
                .toObservable()
                .map<Effect> { Effect.DealsLoaded(it, it.size < PER_PAGE) }
                .startWith(Effect.LoadingStarted(query))

        /**
         * Snapshots the counter, and a page that answers after a newer loadDeals is dropped. For
         * example, the count is 3 here, a search raises it to 4, and the old page 2 never reaches
         * foundDeals; that search's LoadingStarted also clears isLoadingMore, so no spinner is
         * left.
         */
        private fun loadMoreDeals(state: State): Observable<Effect> {
            val count = searchCount
            return request(state.query, state.page + 1)
                .toObservable()
                .filter { count == searchCount }
                .map<Effect> { Effect.MoreDealsLoaded(it, state.page + 1, it.size < PER_PAGE) }
                .startWith(Effect.LoadingMoreStarted)
        }

        // A single choice replaces the chosen deal; otherwise the deal is added or taken out.
        private fun chooseDeal(state: State, deal: DealEntity, isSelected: Boolean): Observable<Effect> {
            // Matching is by dealId, so choosing a deal already chosen moves it to the end rather
            // than adding a copy. In multiple mode with [A, B], choosing B gives [A, B] and
            // unchoosing A gives [B]; in single mode, choosing B gives [B].
            val others = state.deals.filter { it.dealId != deal.dealId }
            val deals = when {
                !isSelected -> others
                state.selectionType == SelectionType.Single -> listOf(deal)
                else -> others + deal
            }
            return Observable.just(Effect.SelectionChanged(deals))
        }
    }

    object Reducer : (State, Effect) -> State {
        /**
         * DealsLoaded replaces foundDeals, while MoreDealsLoaded appends and takes the page it
         * asked for, so page advances only when a page arrives. ErrorOccurred stops both spinners.
         */
        override fun invoke(state: State, effect: Effect): State = when (effect) {
            Effect.NoEffect -> state
            Effect.ClearErrors -> state.copy(error = null)
            is Effect.LoadingStarted -> state.copy(query = effect.query, page = FIRST_PAGE, isLoading = true, isLoadingMore = false)
            Effect.LoadingMoreStarted -> state.copy(isLoadingMore = true)
            is Effect.DealsLoaded -> state.copy(
                foundDeals = effect.deals,
                areAllDataLoaded = effect.allLoaded,
                isLoading = false
            )
            is Effect.MoreDealsLoaded -> state.copy(
                foundDeals = state.foundDeals + effect.deals,
                page = effect.page,
                areAllDataLoaded = effect.allLoaded,
                isLoadingMore = false
            )
            is Effect.SearchVisibilityChanged -> state.copy(isSearchVisible = effect.isVisible)
            is Effect.SelectionChanged -> state.copy(deals = effect.deals)
            is Effect.ErrorOccurred -> state.copy(isLoading = false, isLoadingMore = false, error = effect.error)
        }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        /**
         * MVICore calls this with the state after the reducer, so state.deals already holds the
         * latest selection when SaveSelection publishes it.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? = when (wish) {
            Wish.NavigateBack -> News.BackClicked
            Wish.SaveSelection -> News.DealsChosen(state.deals)
            else -> null
        }
    }
}
