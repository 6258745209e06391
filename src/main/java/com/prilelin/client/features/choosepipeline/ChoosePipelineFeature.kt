/*
 * Runs a pipeline-picker screen as an MVICore actor-reducer loop. The bootstrapper queues two load
 * wishes, the actor turns each wish into a stream of effects, and the reducer folds those effects
 * into an immutable State. The news publisher sends one-off events to the host. No effect changes
 * stuck or assignedTo, so they keep the values from the initial state. Choosing a pipeline updates
 * chosenPipelines and also publishes PipelineChosen.
 */
package com.prilelin.client.features.choosepipeline

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.entities.TodayWidgetEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.usecases.GetAgendaStuckLeadPipelinesUseCase
import com.prilelin.client.domain.usecases.GetContactsPipelinesUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import com.prilelin.client.features.choosepipeline.ChoosePipelineFeature.Wish
import com.prilelin.client.features.choosepipeline.ChoosePipelineFeature.Effect
import com.prilelin.client.features.choosepipeline.ChoosePipelineFeature.State
import com.prilelin.client.features.choosepipeline.ChoosePipelineFeature.News

internal class ChoosePipelineFeature constructor(
    initialState: State,
    getContactsPipelinesUseCase: GetContactsPipelinesUseCase,
    getAgendaStuckLeadPipelinesUseCase: GetAgendaStuckLeadPipelinesUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState,
    Bootstrapper,
    Actor(getContactsPipelinesUseCase, getAgendaStuckLeadPipelinesUseCase),
    Reducer,
    NewsPublisher
) {

    /**
     * isLoading is one flag shared by both loads, so whichever load finishes first sets it to
     * false, even if the other is still running.
     */
    data class State constructor(
        val pipelines: List<ContactsPipelineEntity> = emptyList(),
        val chosenPipelines: List<ContactsPipelineEntity> = emptyList(),
        val stuckPipelines: List<TodayWidgetEntity> = emptyList(),
        val stuck: Boolean = false,
        val assignedTo: UserEntity? = null,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Wish {
        object LoadPipelines : Wish()
        object LoadStuckPipelines : Wish()
        class ChoosePipeline(val pipeline: ContactsPipelineEntity, val isSelected: Boolean) :
            Wish()

        object NavigateBack : Wish()
    }

    sealed class Effect {
        object LoadingStarted : Effect()
        class PipelinesShown(val pipelines: List<ContactsPipelineEntity>) : Effect()
        class PipelinesChosen(val pipelines: List<ContactsPipelineEntity>) : Effect()
        class StuckPipelinesLoaded(val stuckPipelines: List<TodayWidgetEntity>) : Effect()

        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        object NoEffect : Effect()
    }

    sealed class News {
        class PipelineChosen(
            val pipeline: ContactsPipelineEntity,
            val stuck: Boolean,
            val assignedTo: UserEntity?
        ) : News()

        object BackClicked : News()
    }

    /**
     * Emits LoadPipelines and then LoadStuckPipelines once at startup. The second yields only
     * NoEffect unless the initial state has stuck set to true.
     */
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> =
            Observable.fromArray(Wish.LoadPipelines, Wish.LoadStuckPipelines)
    }

    class Actor constructor(
        private val getContactsPipelinesUseCase: GetContactsPipelinesUseCase,
        private val getAgendaStuckLeadPipelinesUseCase: GetAgendaStuckLeadPipelinesUseCase
    ) : (State, Wish) -> Observable<Effect> {
        /**
         * Each branch's effects pass through onError, which is given ClearErrors and a mapping
         * from a failure to ErrorOccurred. observeOn then delivers the effects to the reducer on
         * the Android main thread.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> = when (wish) {
            is Wish.LoadPipelines -> loadPipelines()
            is Wish.LoadStuckPipelines -> loadStuckPipelines(state)
            is Wish.ChoosePipeline -> choosePipeline(wish, state)
            is Wish.NavigateBack -> noEffect()
        }.onError(Effect.ClearErrors) { error ->
            Effect.ErrorOccurred(error)
        }.observeOn(AndroidSchedulers.mainThread())

        private fun loadPipelines(): Observable<Effect> =
            getContactsPipelinesUseCase()
                .toObservable()
                .map<Effect> {
                    // Only pipelines whose isAvailable is true reach the state. For example, three
                    // fetched pipelines with one unavailable give PipelinesShown with two.
                    Effect.PipelinesShown(it.filter { pipeline ->
                        pipeline.isAvailable
                    })
                }
                .startWith(Effect.LoadingStarted)

        private fun loadStuckPipelines(state: State): Observable<Effect> =
            if (!state.stuck) {
                noEffect()
            } else {
                getAgendaStuckLeadPipelinesUseCase()
                    .toObservable()
                    .map<Effect> {
                        Effect.StuckPipelinesLoaded(it)
                    }
                    .startWith(Effect.LoadingStarted)
            }

        // An unselected pipeline replaces the current choice; a selected one is removed from it.
        private fun choosePipeline(wish: Wish.ChoosePipeline, state: State): Observable<Effect> {
            // Working on a copy leaves state.chosenPipelines untouched. The new list reaches the
            // state only through the PipelinesChosen effect.
            val newPipelines = state.chosenPipelines.toMutableList()

            if (!wish.isSelected) {
                newPipelines.clear()
            }

            if (wish.isSelected) {
                // Matching is by pipelineId, and the element actually stored in the list is the
                // one removed. With chosen [A], an unselected B gives [B] and a selected A gives
                // []. A selected pipeline that is not in the list leaves the list unchanged.
                state.chosenPipelines.firstOrNull { it.pipelineId == wish.pipeline.pipelineId }
                    ?.let {
                        newPipelines.remove(it)
                    }
            } else {
                // Because the list was just cleared, this path always leaves exactly one chosen
                // pipeline.
                newPipelines.add(wish.pipeline)
            }

            return Observable.just(Effect.PipelinesChosen(newPipelines))
        }

        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
    }

    object Reducer : (State, Effect) -> State {
        /**
         * Only the two load results and ErrorOccurred reset isLoading. PipelinesChosen and
         * ClearErrors leave it as it is.
         */
        override fun invoke(state: State, effect: Effect): State = when (effect) {
            is Effect.NoEffect -> state
            is Effect.PipelinesShown -> state.copy(pipelines = effect.pipelines, isLoading = false)
            is Effect.StuckPipelinesLoaded -> state.copy(stuckPipelines = effect.stuckPipelines, isLoading = false)
            is Effect.PipelinesChosen -> state.copy(chosenPipelines = effect.pipelines)
            is Effect.LoadingStarted -> state.copy(isLoading = true)
            is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
            is Effect.ClearErrors -> state.copy(error = null)
        }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        /**
         * This is called for each effect. ChoosePipeline and NavigateBack each produce a single
         * effect, so each publishes one news item. stuck and assignedTo come from the state, which
         * keeps its initial values for both.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? = when (wish) {
            is Wish.NavigateBack -> News.BackClicked
            is Wish.ChoosePipeline -> News.PipelineChosen(
                wish.pipeline, state.stuck, state.assignedTo
            )
            else -> null
        }
    }
}
