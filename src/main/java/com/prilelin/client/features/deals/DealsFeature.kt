/*
 * Runs a deals screen on the MVICore feature model. The bootstrapper sends the first load wishes.
 * The Actor turns each wish into a stream of effects from the use cases. The Reducer folds those
 * effects into State. The PostProcessor chains follow-up loads: deal fields, then the stored
 * filter, then deals. A filter update also leads to a deals load. Because of this order, the
 * fields are already in State when the new-pipeline deals are built. The NewsPublisher turns UI
 * wishes into one-off navigation news, using the current filter and pipelines in State.
 */
package com.prilelin.client.features.deals

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DealStageEntity
import com.prilelin.client.domain.entities.DealsFilterEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.entities.StagedDealsEntity
import com.prilelin.client.domain.entities.StagedNewDealsEntity
import com.prilelin.client.domain.usecases.GetDealFieldsUseCase
import com.prilelin.client.domain.usecases.GetDealsFilterUseCase
import com.prilelin.client.domain.usecases.GetNewDealPipelinesUseCase
import com.prilelin.client.domain.usecases.GetPipelinesUseCase
import com.prilelin.client.domain.usecases.GetStagedDealsUseCase
import com.prilelin.client.domain.usecases.GetStagedNewDealsUseCase
import com.prilelin.client.features.deals.DealsFeature.Effect
import com.prilelin.client.features.deals.DealsFeature.Effect.*
import com.prilelin.client.features.deals.DealsFeature.News
import com.prilelin.client.features.deals.DealsFeature.State
import com.prilelin.client.features.deals.DealsFeature.Wish
import com.prilelin.client.features.deals.DealsFeature.Wish.*
import io.reactivex.Observable
import io.reactivex.Observable.fromArray
import io.reactivex.Observable.just
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread

/**
 * Wishes are used directly as actions (wishToAction is the identity). The constructor's State is
 * the feature's starting state.
 */
class DealsFeature(
        initialState: State,
        getDealFieldsUseCase: GetDealFieldsUseCase,
        getDealsFilterUseCase: GetDealsFilterUseCase,
        getPipelinesUseCase: GetPipelinesUseCase,
        getDealsUseCase: GetStagedDealsUseCase,
        getNewDealPipelinesUseCase: GetNewDealPipelinesUseCase,
        getNewDealsUseCase: GetStagedNewDealsUseCase,
) : BaseFeature<Wish, Wish, Effect, State, News>(
        initialState = initialState,
        bootstrapper = Bootstrapper,
        wishToAction = { it },
        actor = Actor(
                getDealFieldsUseCase,
                getDealsFilterUseCase,
                getPipelinesUseCase,
                getDealsUseCase,
                getNewDealPipelinesUseCase,
                getNewDealsUseCase
        ),
        reducer = Reducer,
        postProcessor = PostProcessor,
        newsPublisher = NewsPublisher
) {
    // Only the load wishes and UpdateFilter produce real effects. The navigation and click wishes
    // produce NoEffect and exist to be turned into News.
    sealed class Wish {
        class UpdateFilter(val filter: DealsFilterEntity) : Wish()

        object ShowDealsScreen : Wish()

        object LoadPipelines : Wish()
        object LoadNewPipelines : Wish()
        object LoadDealFields : Wish()
        object LoadDealsFilter : Wish()

        object LoadDeals : Wish()

        class ShowAllDealsByStage(val stage: DealStageEntity) : Wish()
        class ShowAllDealsByNewStage(val stage: NewDealStageEntity) : Wish()
        object ShowDealsFilter : Wish()

        class AddNewDealToStage(val stage: DealStageEntity?) : Wish()
        class AddNewDealToNewStage(val stage: NewDealStageEntity?) : Wish()
        object AddNewDeal : Wish()

        class ShowDeal(val deal: DealEntity) : Wish()
        class ShowNewDeal(val deal: NewDealEntity) : Wish()

        object NavigateBack : Wish()
    }

    // pipelineId, newPipelineSelected and stuck are copied over whatever the stored filter holds
    // when it loads. The list defaults are empty, and paging starts at page 1 with 3 items per
    // page.
    data class State(
            val pipelineId: String,
            val newPipelineSelected: Boolean,
            val stuck: Boolean,
            val filter: DealsFilterEntity? = null,
            val standardFields: List<NewDealPipelineFieldEntity> = emptyList(),
            val deals: List<StagedDealsEntity> = emptyList(),
            val pipelines: List<PipelineEntity> = emptyList(),
            val newDeals: List<StagedNewDealsEntity> = emptyList(),
            val newDealPipelines: List<NewDealPipelineEntity> = emptyList(),
            val perPage: Int = DEFAULT_ITEM_COUNT,
            val page: Int = DEFAULT_PAGE,
            val isLoading: Boolean = false,
            val error: Throwable? = null
    ) {
        /**
         * These are initialised properties, so every copy() rebuilds them. Each one looks for the
         * pipeline whose id equals the filter's pipelineId. With no filter, it compares against
         * null.
         */
        val selectedPipeline = pipelines.find { it.pipelineId == filter?.pipelineId }
        val selectedNewPipeline = newDealPipelines.find { it.pipelineId == filter?.pipelineId }
    }

    // News is emitted once and carries what the screen needs to navigate or open a dialog.
    sealed class News {
        object DealsScreenShown : News()
        class ShowDealsFilterClicked(val filter: DealsFilterEntity) : News()
        class ShowAllDealsByStageClicked(val stage: DealStageEntity,
                                         val filter: DealsFilterEntity) : News()

        class ShowAllDealsByNewStageClicked(val stage: NewDealStageEntity,
                                            val filter: DealsFilterEntity) : News()

        class ShowDealClicked(val deal: DealEntity) : News()
        class ShowNewDealClicked(val deal: NewDealEntity) : News()
        class AddNewDealToStageClicked(val pipeline: PipelineEntity?, val stage: DealStageEntity?) : News()
        class AddNewDealToNewStageClicked(val pipeline: NewDealPipelineEntity?, val stage: NewDealStageEntity?) : News()

        object BackClicked : News()
    }

    // LoadingStarted, ErrorOccurred, DealsLoaded and NewDealsLoaded change isLoading. NoEffect
    // leaves State as it is but still reaches the post-processor and news publisher.
    sealed class Effect {
        object NoEffect : Effect()
        class DealFieldsLoaded(val standardFields: List<NewDealPipelineFieldEntity>) : Effect()
        class DealsFilterLoaded(val filter: DealsFilterEntity) : Effect()
        class FilterUpdated(val filter: DealsFilterEntity) : Effect()
        class DealsLoaded(val deals: List<StagedDealsEntity>) : Effect()
        class NewDealsLoaded(val deals: List<StagedNewDealsEntity>) : Effect()

        class PipelinesLoaded(val pipelines: List<PipelineEntity>) : Effect()
        class NewDealPipelinesLoaded(val pipelines: List<NewDealPipelineEntity>) : Effect()

        object LoadingStarted : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    // Emits three wishes in this order when the feature starts. LoadDealFields begins the fields,
    // filter and deals chain. The two pipeline loads fill in the lists that selectedPipeline and
    // selectedNewPipeline search.
    object Bootstrapper : () -> Observable<out Wish> {
        override fun invoke(): Observable<Wish> = fromArray(
                LoadDealFields,
                LoadNewPipelines,
                LoadPipelines
        )
    }

    class Actor(
            private val getDealFieldsUseCase: GetDealFieldsUseCase,
            private val getDealsFilterUseCase: GetDealsFilterUseCase,
            private val getPipelinesUseCase: GetPipelinesUseCase,
            private val getDealsUseCase: GetStagedDealsUseCase,
            private val getNewDealPipelinesUseCase: GetNewDealPipelinesUseCase,
            private val getNewDealsUseCase: GetStagedNewDealsUseCase
    ) : Function2<State, Wish, Observable<out Effect>> {
        /**
         * Every wish's stream passes through onError with ClearErrors and an ErrorOccurred
         * factory. The Reducer maps these to clearing or setting State.error. Results are then
         * observed on the Android main thread.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
                when (wish) {
                    // Returning NoEffect still runs the NewsPublisher for this wish. This is how
                    // the click and navigation wishes become News.
                    NavigateBack -> noEffect()
                    ShowDealsScreen -> noEffect()
                    LoadDealFields -> loadDealFields()
                    LoadDealsFilter -> loadDealsFilter(state)
                    LoadPipelines -> loadOldPipelines()
                    LoadNewPipelines -> loadNewPipelines()
                    LoadDeals -> loadDeals(state)
                    ShowDealsFilter -> noEffect()
                    AddNewDeal -> noEffect()
                    is AddNewDealToStage -> noEffect()
                    is AddNewDealToNewStage -> noEffect()
                    is ShowDeal -> noEffect()
                    is ShowNewDeal -> noEffect()
                    is ShowAllDealsByStage -> noEffect()
                    is ShowAllDealsByNewStage -> noEffect()
                    is UpdateFilter -> updateFilter(wish.filter)
                }.onError(
                        clearErrorEffect = ClearErrors,
                        errorEffect = { ErrorOccurred(it) }
                ).observeOn(mainThread())

        /**
         * LoadingStarted sets isLoading first. DealFieldsLoaded does not reset it; it only makes
         * the PostProcessor ask for LoadDealsFilter.
         */
        private fun loadDealFields() = getDealFieldsUseCase()
                .toObservable()
                .map { DealFieldsLoaded(it.standardFields) as Effect }
                .startWith(LoadingStarted)

        /**
         * The stored filter is taken, but three of its fields are replaced by the State's values.
         * For example, State(pipelineId "p1", newPipelineSelected true, stuck false) yields a
         * filter with those three values whatever was saved.
         */
        private fun loadDealsFilter(state: State) = getDealsFilterUseCase()
                .map {
                    DealsFilterLoaded(it.copy(
                            pipelineId = state.pipelineId,
                            newPipelineSelected = state.newPipelineSelected,
                            stuck = state.stuck
                    )) as Effect
                }
                .startWith(LoadingStarted)

        /**
         * The stream starts with NoEffect rather than LoadingStarted, so loading pipelines leaves
         * isLoading unchanged.
         */
        private fun loadOldPipelines() = getPipelinesUseCase()
                .toObservable()
                .map { PipelinesLoaded(it) as Effect }
                .startWith(NoEffect)

        /**
         * This mirrors loadOldPipelines for the new-pipeline list and likewise does not touch
         * isLoading.
         */
        private fun loadNewPipelines() = getNewDealPipelinesUseCase()
                .toObservable()
                .map { NewDealPipelinesLoaded(it) as Effect }
                .startWith(NoEffect)

        /**
         * With no filter yet, nothing is requested. Otherwise, the filter's own
         * newPipelineSelected flag, not the one in State, picks which use case runs.
         */
        private fun loadDeals(state: State) = state.filter
                ?.let {
                    if (it.newPipelineSelected)
                        loadNewDeals(state)
                    else
                        loadOldDeals(state)
                } ?: noEffect()

        // The "Unassigned" filter entry is sent as an empty assignee
        private fun loadOldDeals(state: State) = state.filter?.let {
            // Only the first assignee is sent, and a missing or empty list becomes "". For
            // example, ["Unassigned", "x"] sends "", while ["x", "Unassigned"] sends "x".
            getDealsUseCase(
                    pipelineId = it.pipelineId,
                    assignedTo = it.assignedTo
                            ?.firstOrNull()
                            ?.let { name ->
                                if (name == "Unassigned") "" else name
                            } ?: "",
                    status = it.status,
                    page = state.page,
                    perPage = state.perPage
            )
                    .toObservable()
                    .map { DealsLoaded(it) as Effect }
                    .startWith(NoEffect)
        } ?: noEffect()

        /**
         * Every assignee is kept, with each "Unassigned" mapped to "". perPage is also passed as
         * limit, so by default both are 3.
         */
        private fun loadNewDeals(state: State) = state.filter?.let {
            getNewDealsUseCase(
                    pipelineId = it.pipelineId,
                    page = state.page,
                    perPage = state.perPage,
                    limit = state.perPage,
                    sortType = it.sortType,
                    assignedTo = it.assignedTo
                            ?.map { name -> if (name == "Unassigned") "" else name },
                    tags = it.tags,
                    stuck = it.stuck
            )
                    .toObservable()
                    .map {
                        // Each deal in every stage is given the standardFields held in State when
                        // LoadDeals was handled. In the bootstrap chain, DealFieldsLoaded has been
                        // reduced by then. If that load had failed, the list would be empty.
                        NewDealsLoaded(
                                it.map { stagedDeals ->
                                    stagedDeals.copy(
                                            deals = stagedDeals.deals.map { deal ->
                                                deal.copy(
                                                        standardFields = state.standardFields
                                                )
                                            }
                                    )
                                }
                        ) as Effect
                    }
                    .startWith(NoEffect)
        } ?: noEffect()

        /**
         * Emits a single effect at once. The Reducer stores the filter and the PostProcessor then
         * asks for LoadDeals, which reads the new filter.
         */
        private fun updateFilter(filter: DealsFilterEntity) = just(FilterUpdated(filter) as Effect)

        /**
         * This shared single-item stream is also the fallback when no filter is set.
         */
        private fun noEffect() = just(NoEffect as Effect)
    }

    // Pure state transitions. Each loaded deals effect clears the other deals list, so only the
    // old or the new pipeline's deals are held at a time.
    object Reducer : Function2<State, Effect, State> {
        override fun invoke(state: State, effect: Effect) =
                when (effect) {
                    NoEffect -> state
                    is DealFieldsLoaded -> state.copy(
                            standardFields = effect.standardFields
                    )
                    is DealsFilterLoaded -> state.copy(
                            filter = effect.filter
                    )
                    is PipelinesLoaded -> state.copy(
                            pipelines = effect.pipelines
                    )
                    is NewDealPipelinesLoaded -> state.copy(
                            newDealPipelines = effect.pipelines
                    )
                    is FilterUpdated -> state.copy(
                            filter = effect.filter
                    )
                    is DealsLoaded -> state.copy(
                            deals = effect.deals,
                            newDeals = emptyList(),
                            isLoading = false
                    )
                    is NewDealsLoaded -> state.copy(
                            deals = emptyList(),
                            newDeals = effect.deals,
                            isLoading = false
                    )
                    // isLoading is only cleared by a deals result or an error, so it stays true
                    // across the fields and filter loads until deals arrive.
                    LoadingStarted -> state.copy(
                            isLoading = true
                    )
                    is ErrorOccurred -> state.copy(
                            isLoading = false,
                            error = effect.error
                    )
                    // Clears only the error; isLoading is left as it is.
                    ClearErrors -> state.copy(
                            error = null
                    )
                }
    }

    // Picks a follow-up wish from the effect alone. DealFieldsLoaded leads to LoadDealsFilter,
    // then DealsFilterLoaded leads to LoadDeals. FilterUpdated also leads to LoadDeals. Every
    // other effect ends the chain with null.
    object PostProcessor : Function3<Wish, Effect, State, Wish?> {
        override fun invoke(wish: Wish, effect: Effect, state: State) =
                when (effect) {
                    is DealFieldsLoaded -> LoadDealsFilter
                    is DealsFilterLoaded -> LoadDeals
                    is FilterUpdated -> LoadDeals
                    else -> null
                }
    }

    // This runs for each effect a wish produces but is keyed on the wish. A click wish emits
    // NoEffect once, so it yields one News, while load wishes fall to null.
    object NewsPublisher : Function3<Wish, Effect, State, News?> {
        override fun invoke(wish: Wish, effect: Effect, state: State) =
                when (wish) {
                    // Back navigation needs no state, so the news is sent unconditionally.
                    NavigateBack -> News.BackClicked
                    ShowDealsScreen -> News.DealsScreenShown
                    // With no filter loaded yet, no news is sent and the filter screen is not
                    // opened.
                    ShowDealsFilter ->
                        state.filter?.let { News.ShowDealsFilterClicked(it) }
                    // This reads newPipelineSelected from State, not from the filter. The stage is
                    // null, so the receiver gets only the selected pipeline, which may itself be
                    // null if no pipeline matches the filter.
                    AddNewDeal ->
                        if (state.newPipelineSelected)
                            News.AddNewDealToNewStageClicked(state.selectedNewPipeline, null)
                        else
                            News.AddNewDealToStageClicked(state.selectedPipeline, null)
                    is AddNewDealToStage ->
                        News.AddNewDealToStageClicked(state.selectedPipeline, wish.stage)
                    is AddNewDealToNewStage ->
                        News.AddNewDealToNewStageClicked(state.selectedNewPipeline, wish.stage)
                    is ShowAllDealsByStage ->
                        state.filter?.let { News.ShowAllDealsByStageClicked(wish.stage, it) }
                    is ShowAllDealsByNewStage ->
                        state.filter?.let { News.ShowAllDealsByNewStageClicked(wish.stage, it) }
                    is ShowDeal -> News.ShowDealClicked(wish.deal)
                    is ShowNewDeal -> News.ShowNewDealClicked(wish.deal)
                    else -> null
                }
    }

    // Defaults for State paging: the first page, with 3 deals per page, also used as the new-deals
    // limit.
    private companion object {
        const val DEFAULT_ITEM_COUNT = 3
        const val DEFAULT_PAGE = 1
    }
}
