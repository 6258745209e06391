/*
 * Drives a screen for picking a deal pipeline as an MVICore feature. At start the Bootstrapper
 * sends two load wishes. The Actor turns each wish into a stream of effects from the use cases,
 * and the Reducer folds those effects into the immutable State. Choosing a pipeline or going back
 * changes no state. Those wishes only produce one-off News, which carries the contact, type and
 * stuck flag that State was created with.
 */
package com.prilelin.client.features.choosedealpipeline

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ChoosePipelineType
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.entities.TodayWidgetEntity
import com.prilelin.client.domain.usecases.GetAgendaStuckDealPipelinesUseCase
import com.prilelin.client.domain.usecases.GetNewDealPipelinesUseCase
import com.prilelin.client.domain.usecases.GetPipelinesUseCase

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import com.prilelin.client.features.choosedealpipeline.ChooseDealPipelineFeature.State

/**
 * The three use cases go only to the Actor; the other parts are stateless objects.
 */
class ChooseDealPipelineFeature(
    initialState: State,
    getNewDealPipelinesUseCase: GetNewDealPipelinesUseCase,
    getPipelinesUseCase: GetPipelinesUseCase,
    getAgendaStuckDealPipelinesUseCase: GetAgendaStuckDealPipelinesUseCase
) :
    ActorReducerFeature<ChooseDealPipelineFeature.Wish, ChooseDealPipelineFeature.Effect,
        ChooseDealPipelineFeature.State, ChooseDealPipelineFeature.News>(
        initialState = initialState,
        bootstrapper = Bootstrapper,
        actor = Actor(getNewDealPipelinesUseCase, getPipelinesUseCase, getAgendaStuckDealPipelinesUseCase),
        reducer = Reducer,
        newsPublisher = NewsPublisher
    ) {

    /**
     * Load wishes come from the Bootstrapper; the choose and back wishes exist only to trigger
     * News.
     */
    sealed class Wish {
        object LoadPipelines : Wish()

        object LoadStuckPipelines : Wish()

        class ChooseNewDealPipeline(val pipeline: NewDealPipelineEntity) : Wish()

        class ChoosePipeline(val pipeline: PipelineEntity) : Wish()

        object NavigateBack : Wish()
    }

    /**
     * The Actor emits these effects and the Reducer turns each one into a State change.
     */
    sealed class Effect {
        object LoadingStarted : Effect()

        class PipelinesShown(val newPipelines: List<NewDealPipelineEntity>,
                             val pipelines: List<PipelineEntity>) : Effect()

        class StuckPipelinesLoaded(val stuckPipelines: List<TodayWidgetEntity>) : Effect()

        class ErrorOccurred(val error: Throwable) : Effect()

        /**
         * The Actor passes this to the onError helper alongside the error mapping; the Reducer
         * resets error to null for it.
         */
        object ClearErrors : Effect()

        object NoEffect : Effect()
    }

    /**
     * Only the Reducer changes the lists, isLoading and error. contact, type and stuck keep
     * whatever the initial state held, because no effect copies them.
     */
    data class State(
        val contact: ContactEntity?,
        val type: ChoosePipelineType,
        val newPipelines: List<NewDealPipelineEntity> = listOf(),
        val pipelines: List<PipelineEntity> = listOf(),
        val stuckPipelines: List<TodayWidgetEntity> = listOf(),
        val stuck: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    /**
     * Built by NewsPublisher from the wish plus the current State, so navigation receives the
     * screen's context without the caller passing it.
     */
    sealed class News {
        class PipelineChosen(val pipeline: PipelineEntity,
                             val contact: ContactEntity?,
                             val type: ChoosePipelineType) : News()

        class NewDealPipelineChosen(val pipeline: NewDealPipelineEntity,
                                    val contact: ContactEntity?,
                                    val type: ChoosePipelineType,
                                    val stuck: Boolean) : News()

        object BackClicked : News()
    }

    /**
     * Emits LoadPipelines and then LoadStuckPipelines, so both loads begin as soon as the feature
     * is created.
     */
    internal object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> {
            return Observable.fromArray(Wish.LoadPipelines, Wish.LoadStuckPipelines)
        }
    }

    internal class Actor(private val getNewDealPipelinesUseCase: GetNewDealPipelinesUseCase,
                         private val getPipelinesUseCase: GetPipelinesUseCase,
                         private val getAgendaStuckDealPipelinesUseCase: GetAgendaStuckDealPipelinesUseCase
    ) : (State, Wish) -> Observable<Effect> {

        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            val effects = when (wish) {
                is Wish.LoadPipelines -> loadPipelines()
                is Wish.LoadStuckPipelines -> loadStuckPipelines(state)
                is Wish.ChooseNewDealPipeline,
                is Wish.ChoosePipeline,
                is Wish.NavigateBack -> noEffect()
            }

            // Failures are routed through the onError helper into ErrorOccurred, which the Reducer
            // stores while clearing isLoading. observeOn delivers every effect to the Reducer on
            // the Android main thread.
            return effects
                .onError(Effect.ClearErrors) { error ->
                    Effect.ErrorOccurred(error)
                }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * zip waits until both use cases have produced a value before it builds one
         * PipelinesShown. Unavailable new pipelines and pipelines without stages are dropped; for
         * example, three pipelines with one stageless leave two.
         */
        private fun loadPipelines() =
            Observable.zip(
                getNewDealPipelinesUseCase.invoke().toObservable(),
                getPipelinesUseCase().toObservable(),
                BiFunction { newPipelines, pipelines ->
                    Effect.PipelinesShown(
                        newPipelines.filter { it.isAvailable },
                        pipelines.filter { it.stages.isNotEmpty() })
                }
            ).map<Effect> { it }
                .startWith(Effect.LoadingStarted)

        /**
         * stuck is never changed by the Reducer, so the initial state alone decides whether this
         * load runs.
         */
        private fun loadStuckPipelines(state: State) =
            if (!state.stuck) {
                noEffect()
            } else {
                // isLoading follows the pipeline lists only, so this reload on every resume
                // neither raises nor clears it.
                getAgendaStuckDealPipelinesUseCase().toObservable()
                    .map<Effect> { Effect.StuckPipelinesLoaded(it) }
            }

        /**
         * Gives wishes that need no work an effect stream anyway; the Reducer returns the state
         * unchanged for NoEffect.
         */
        private fun noEffect() = Observable.just<Effect>(Effect.NoEffect)
    }

    internal object Reducer : (State, Effect) -> State {
        /**
         * Only PipelinesShown and ErrorOccurred clear isLoading. StuckPipelinesLoaded replaces
         * only its own list.
         */
        override fun invoke(state: State, effect: Effect): State = when (effect) {
            is Effect.NoEffect -> state
            is Effect.LoadingStarted -> state.copy(isLoading = true)
            is Effect.PipelinesShown -> state.copy(
                isLoading = false,
                newPipelines = effect.newPipelines,
                pipelines = effect.pipelines
            )
            is Effect.StuckPipelinesLoaded -> state.copy(
                stuckPipelines = effect.stuckPipelines
            )
            is Effect.ErrorOccurred -> state.copy(
                isLoading = false,
                error = effect.error
            )
            is Effect.ClearErrors -> state.copy(
                error = null
            )
        }
    }

    internal object NewsPublisher : (Wish, Effect, State) -> News? {
        /**
         * The decision depends only on the wish, so the effect is ignored. Only
         * NewDealPipelineChosen carries the stuck flag.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? = when (wish) {
            is Wish.LoadPipelines, is Wish.LoadStuckPipelines -> null
            is Wish.ChoosePipeline ->
                News.PipelineChosen(wish.pipeline, state.contact, state.type)
            is Wish.ChooseNewDealPipeline ->
                News.NewDealPipelineChosen(wish.pipeline, state.contact, state.type, state.stuck)
            is Wish.NavigateBack -> News.BackClicked
        }
    }
}
