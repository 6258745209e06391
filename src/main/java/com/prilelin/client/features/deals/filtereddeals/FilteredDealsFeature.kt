/*
 * Drives a paginated list of deals for one pipeline stage using the MVICore feature pattern. At
 * start the bootstrapper asks for deal fields, and once they arrive the post-processor feeds back
 * a deal load. Later load-more wishes fetch the next page and append it. The filter's
 * newPipelineSelected flag picks one of two backends for both the first and the later pages, and
 * their results land in separate lists of the shared State. Effects are observed on the Android
 * main thread before the reducer folds them into State, and navigation wishes pass through to
 * one-shot News.
 */
package com.prilelin.client.features.deals.filtereddeals

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DealsFilterEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.usecases.GetDealFieldsUseCase
import com.prilelin.client.domain.usecases.GetFilteredDealsUseCase
import com.prilelin.client.domain.usecases.GetNewDealsUseCase
import com.prilelin.client.domain.usecases.GetStagedNewDealsUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import com.prilelin.client.features.deals.filtereddeals.FilteredDealsFeature.Wish
import com.prilelin.client.features.deals.filtereddeals.FilteredDealsFeature.Effect
import com.prilelin.client.features.deals.filtereddeals.FilteredDealsFeature.State
import com.prilelin.client.features.deals.filtereddeals.FilteredDealsFeature.News

/**
 * Wishes are used directly as actions, so each wish from the UI and each wish returned by
 * PostProcessor reaches the Actor unchanged.
 */
class FilteredDealsFeature(
    initialState: State,
    getDealFieldsUseCase: GetDealFieldsUseCase,
    getDealsUseCase: GetFilteredDealsUseCase,
    getStagedNewDealsUseCase: GetStagedNewDealsUseCase,
    getNewDealsUseCase: GetNewDealsUseCase
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(getDealFieldsUseCase, getDealsUseCase, getStagedNewDealsUseCase, getNewDealsUseCase),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    private companion object {
        /**
         * DEFAULT_ITEM_COUNT is the starting perPage, which serves both as the request size and as
         * the threshold below which a returned batch counts as the last one.
         */
        @Deprecated("Number of items shown per page")
        const val DEFAULT_ITEM_COUNT = 20

        /**
         * Every fresh load requests this page and the reducer resets page to it, so the next
         * load-more continues from the following page number.
         */
        @Deprecated("Page user can see at the start")
        const val DEFAULT_PAGE = 1
    }

    // Immutable snapshot rebuilt only by Reducer. page is the last page merged in.
    // areAllDataLoaded reflects whether the latest batch came back shorter than perPage. error
    // stays set until a ClearErrors effect arrives.
    data class State(
        val stageId: String,
        val stageName: String,
        val filter: DealsFilterEntity,
        val deals: List<DealEntity> = emptyList(),
        val newDeals: List<NewDealEntity> = emptyList(),
        val standardFields: List<NewDealPipelineFieldEntity> = emptyList(),
        val areAllDataLoaded: Boolean = false,
        val perPage: Int = DEFAULT_ITEM_COUNT,
        val page: Int = DEFAULT_PAGE,
        val isLoading: Boolean = false,
        val isLoadingMore: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Wish {
        object LoadDealFields : Wish()

        object NavigateBack : Wish()

        object LoadDeals : Wish()

        /**
         * Requests page state.page + 1 from whichever backend the filter selects; with page 1 and
         * perPage 20 it asks for page 2.
         */
        object LoadMoreDeals : Wish()

        class ShowNewDeal(val deal: NewDealEntity) : Wish()

        class ShowDeal(val deal: DealEntity) : Wish()
    }

    // Effects are the only input to Reducer; each load first emits LoadingStarted or
    // LoadingMoreStarted so the loading flag flips before the network result arrives.
    sealed class Effect {
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        object LoadingMoreStarted : Effect()

        class DealFieldsLoaded(val standardFields: List<NewDealPipelineFieldEntity>) : Effect()
        class DealsShown(val deals: List<DealEntity>) : Effect()
        class NewDealsShown(val deals: List<NewDealEntity>) : Effect()

        class MoreDealsShown(val deals: List<DealEntity>, val newPage: Int) : Effect()
        class MoreNewDealsShown(val deals: List<NewDealEntity>, val newPage: Int) : Effect()

        object ClearErrors : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
    }

    sealed class News {
        class ShowDealClicked(val deal: DealEntity) : News()
        class ShowNewDealClicked(val deal: NewDealEntity) : News()
        object BackClicked : News()
    }

    // Emits a single LoadDealFields when the feature starts, so fields are fetched before any
    // deals; the deal load itself follows through PostProcessor.
    object Bootstrapper : () -> Observable<out Wish> {
        override fun invoke(): Observable<Wish> {
            return Observable.just(Wish.LoadDealFields)
        }
    }

    // The property names do not match the use case types: getNewDealsUseCase holds
    // GetStagedNewDealsUseCase, used for the first page, and getMoreNewDealsUseCase holds
    // GetNewDealsUseCase, used for later pages.
    class Actor(
        private val getDealFieldsUseCase: GetDealFieldsUseCase,
        private val getDealsUseCase: GetFilteredDealsUseCase,
        private val getNewDealsUseCase: GetStagedNewDealsUseCase,
        private val getMoreNewDealsUseCase: GetNewDealsUseCase
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * Each wish maps to one effect stream. Errors from any branch go to the vendor onError
         * helper together with ClearErrors and a mapping to ErrorOccurred, and all effects are
         * then moved to the main thread before they reach the reducer.
         */
        override fun invoke(state: State, wish: Wish) = when (wish) {
            Wish.LoadDealFields -> loadDealFields()
            // NavigateBack, ShowNewDeal and ShowDeal need only one NoEffect, which gives
            // NewsPublisher a call in which to turn the wish into News.
            Wish.NavigateBack -> noEffect()
            Wish.LoadDeals -> loadDeals(state)
            Wish.LoadMoreDeals -> loadMoreDeals(state)
            is Wish.ShowNewDeal -> noEffect()
            is Wish.ShowDeal -> noEffect()
        }.onError(Effect.ClearErrors) { error -> Effect.ErrorOccurred(error) }
            .observeOn(AndroidSchedulers.mainThread())

        /**
         * Emits LoadingStarted, then DealFieldsLoaded carrying only the standard fields. isLoading
         * stays true until the deal load triggered by PostProcessor finishes or fails.
         */
        private fun loadDealFields(): Observable<Effect> {
            return getDealFieldsUseCase()
                .toObservable()
                .map<Effect> { Effect.DealFieldsLoaded(standardFields = it.standardFields) }
                .startWith(Effect.LoadingStarted)
        }

        private fun noEffect(): Observable<Effect> {
            return Observable.just(Effect.NoEffect)
        }

        /**
         * newPipelineSelected chooses the staged new-deal endpoint; otherwise the stage-filtered
         * old endpoint is used.
         */
        private fun loadDeals(state: State): Observable<Effect> {
            return if (state.filter.newPipelineSelected) {
                loadNewDeals(state)
            } else {
                loadOldDeals(state)
            }
        }

        /**
         * Fetches page DEFAULT_PAGE for the whole pipeline, with perPage used as both page size
         * and limit. Entries equal to "Unassigned" are sent as empty strings and other entries are
         * sent unchanged, so ["Unassigned","u1"] becomes ["","u1"].
         */
        private fun loadNewDeals(state: State): Observable<Effect> {
            return getNewDealsUseCase(
                pipelineId = state.filter.pipelineId,
                page = DEFAULT_PAGE,
                perPage = state.perPage,
                limit = state.perPage,
                sortType = state.filter.sortType,
                assignedTo = state.filter.assignedTo?.map { if (it == "Unassigned") "" else it },
                tags = state.filter.tags,
                stuck = state.filter.stuck
            )
                .toObservable()
                .map<Effect> {
                    // Keeps only the group whose stage id equals this feature's stageId. If no
                    // group matches, the list is empty, which the reducer reads as all data
                    // loaded. Each deal gets a copy of the standard fields already held in State.
                    Effect.NewDealsShown(
                        deals = it.find { staged -> staged.stage.stageId == state.stageId }
                            ?.deals
                            ?.map { deal -> deal.copy(standardFields = state.standardFields) }
                            ?: emptyList()
                    )
                }
                .startWith(Effect.LoadingStarted)
        }

        /**
         * The old endpoint takes a single assignee: only the first filter entry is sent,
         * "Unassigned" becomes "", and a null or empty filter also yields "".
         */
        private fun loadOldDeals(state: State): Observable<Effect> {
            return getDealsUseCase(
                pipelineId = state.filter.pipelineId,
                assignedTo = state.filter.assignedTo?.firstOrNull()?.let { if (it == "Unassigned") "" else it }
                    ?: "",
                status = state.filter.status,
                stageId = state.stageId,
                page = DEFAULT_PAGE,
                perPage = state.perPage
            )
                .toObservable()
                .map<Effect> { Effect.DealsShown(deals = it) }
                .startWith(Effect.LoadingStarted)
        }

        private fun loadMoreDeals(state: State): Observable<Effect> {
            return if (state.filter.newPipelineSelected) {
                loadMoreNewDeals(state)
            } else {
                loadMoreOldDeals(state)
            }
        }

        /**
         * The next-page request for the new pipeline goes to a stage-specific use case, so no
         * stage lookup is needed, and unlike the first page it passes no stuck value. The result
         * is delayed by 600 ms after the response, so isLoadingMore stays true at least that long.
         */
        private fun loadMoreNewDeals(state: State): Observable<Effect> {
            return getMoreNewDealsUseCase(
                pipelineId = state.filter.pipelineId,
                stageId = state.stageId,
                page = state.page + 1,
                perPage = state.perPage,
                limit = state.perPage,
                sortType = state.filter.sortType,
                assignedTo = state.filter.assignedTo?.map { if (it == "Unassigned") "" else it },
                tags = state.filter.tags
            )
                .toObservable()
                .delay(600, TimeUnit.MILLISECONDS)
                .map<Effect> {
                    // newPage comes from the state captured when the wish was handled, so a load
                    // started at page 3 always yields 4.
                    Effect.MoreNewDealsShown(
                        deals = it.map { deal -> deal.copy(standardFields = state.standardFields) },
                        newPage = state.page + 1
                    )
                }
                .startWith(Effect.LoadingMoreStarted)
        }

        /**
         * Uses the same single-assignee mapping as loadOldDeals, but asks for page state.page + 1
         * and delays the result by 600 ms.
         */
        private fun loadMoreOldDeals(state: State): Observable<Effect> {
            return getDealsUseCase(
                pipelineId = state.filter.pipelineId,
                assignedTo = state.filter.assignedTo?.firstOrNull()?.let { if (it == "Unassigned") "" else it }
                    ?: "",
                status = state.filter.status,
                stageId = state.stageId,
                page = state.page + 1,
                perPage = state.perPage
            )
                .toObservable()
                .delay(600, TimeUnit.MILLISECONDS)
                .map<Effect> {
                    Effect.MoreDealsShown(
                        deals = it,
                        newPage = state.page + 1
                    )
                }
                .startWith(Effect.LoadingMoreStarted)
        }
    }

    // Pure fold of effects into State. First-page effects replace their list and reset page to
    // DEFAULT_PAGE, while load-more effects append and advance page. areAllDataLoaded compares
    // only the latest batch with perPage: with perPage 20, a batch of 20 keeps paging open and a
    // batch of 7 closes it.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect) = when (effect) {
            Effect.NoEffect -> state
            Effect.LoadingStarted -> state.copy(isLoading = true)
            Effect.LoadingMoreStarted -> state.copy(isLoadingMore = true)
            is Effect.DealFieldsLoaded -> state.copy(standardFields = effect.standardFields)
            is Effect.DealsShown -> state.copy(
                deals = effect.deals,
                areAllDataLoaded = effect.deals.size < state.perPage,
                page = DEFAULT_PAGE,
                isLoading = false
            )
            is Effect.NewDealsShown -> state.copy(
                newDeals = effect.deals,
                areAllDataLoaded = effect.deals.size < state.perPage,
                page = DEFAULT_PAGE,
                isLoading = false
            )
            is Effect.MoreDealsShown -> state.copy(
                deals = state.deals + effect.deals,
                areAllDataLoaded = effect.deals.size < state.perPage,
                page = effect.newPage,
                isLoadingMore = false
            )
            is Effect.MoreNewDealsShown -> state.copy(
                newDeals = state.newDeals + effect.deals,
                areAllDataLoaded = effect.deals.size < state.perPage,
                page = effect.newPage,
                isLoadingMore = false
            )
            // Only ClearErrors resets error; loading effects leave an earlier error in place,
            // while ErrorOccurred also clears both loading flags.
            Effect.ClearErrors -> state.copy(error = null)
            is Effect.ErrorOccurred -> state.copy(
                error = effect.error,
                isLoading = false,
                isLoadingMore = false
            )
        }
    }

    // Chains startup: a successful fields load returns LoadDeals, which runs against the state
    // already holding those fields, so the first deals get them copied in. A failed fields load
    // produces no LoadDeals here.
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? {
            return if (effect is Effect.DealFieldsLoaded) {
                Wish.LoadDeals
            } else {
                null
            }
        }
    }

    // Picks News from the wish alone. For navigation wishes the actor emits exactly one NoEffect,
    // so each such wish yields one News item, and load wishes never produce News.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? {
            return when (wish) {
                Wish.NavigateBack -> News.BackClicked
                is Wish.ShowDeal -> News.ShowDealClicked(deal = wish.deal)
                is Wish.ShowNewDeal -> News.ShowNewDealClicked(deal = wish.deal)
                Wish.LoadDealFields,
                Wish.LoadDeals,
                Wish.LoadMoreDeals -> null
            }
        }
    }
}
