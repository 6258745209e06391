/*
 * Loads the available contact pipelines and tracks whether one workflow or "any workflow" is
 * chosen. At creation, the Bootstrapper sends LoadWorkflows. The Actor turns each wish into
 * effects delivered on the main thread, and the Reducer folds those effects into State.
 * NewsPublisher emits news only for the two choice effects, and the bindings forward that news
 * outward.
 */
package com.prilelin.client.features.contacts.filter.workflows

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.usecases.GetContactsPipelinesUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class ContactsWorkflowsFeature(
    initialState: State,
    getContactsPipelinesUseCase: GetContactsPipelinesUseCase
) : ActorReducerFeature<ContactsWorkflowsFeature.Wish, ContactsWorkflowsFeature.Effect,
        ContactsWorkflowsFeature.State, ContactsWorkflowsFeature.News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    actor = Actor(getContactsPipelinesUseCase = getContactsPipelinesUseCase),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * The Reducer keeps chosenWorkflow and inAnyWorkflow exclusive: setting one clears the other.
     * error stays set until a ClearErrors effect arrives, because WorkflowsShown does not reset
     * it.
     */
    data class State(
        val chosenWorkflow: ContactsPipelineEntity? = null,
        val workflows: List<ContactsPipelineEntity> = emptyList(),
        val inAnyWorkflow: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Wish {
        object LoadWorkflows : Wish()
        class ChooseWorkflow(val workflow: ContactsPipelineEntity) : Wish()
        object ChooseInAnyWorkflow : Wish()
    }

    sealed class Effect {
        object NoEffect : Effect()
        class WorkflowsShown(val workflows: List<ContactsPipelineEntity>) : Effect()
        object InAnyWorkflowChosen : Effect()
        class WorkflowChosen(val workflow: ContactsPipelineEntity) : Effect()
        object LoadingStarted : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    /**
     * Emits one LoadWorkflows when the feature starts, so the list loads without any request from
     * the view.
     */
    object Bootstrapper : () -> Observable<out Wish> {
        override fun invoke(): Observable<Wish> =
            Observable.just(Wish.LoadWorkflows)
    }

    class Actor(
        private val getContactsPipelinesUseCase: GetContactsPipelinesUseCase,
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * Every branch passes through onError, which is given ClearErrors and a mapping to
         * ErrorOccurred. It then switches to the main thread, so the Reducer and subscribers
         * receive effects there.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                is Wish.LoadWorkflows -> loadWorkflows()
                is Wish.ChooseWorkflow -> chooseWorkflow(wish.workflow)
                is Wish.ChooseInAnyWorkflow -> chooseInAnyWorkflow()
            }
                .onError(Effect.ClearErrors) { error -> Effect.ErrorOccurred(error) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * LoadingStarted is emitted before the result, so isLoading is true while the use case
         * runs. Only pipelines with isAvailable are kept; for example, three pipelines with one
         * unavailable produce a WorkflowsShown effect holding two.
         */
        private fun loadWorkflows(): Observable<Effect> =
            getContactsPipelinesUseCase()
                .toObservable()
                .map<Effect> { workflows ->
                    Effect.WorkflowsShown(workflows = workflows.filter { it.isAvailable })
                }
                .startWith(Effect.LoadingStarted)

        /**
         * Choices need no I/O, so each one yields a single effect right away.
         */
        private fun chooseWorkflow(workflow: ContactsPipelineEntity): Observable<Effect> =
            Observable.just(Effect.WorkflowChosen(workflow))

        private fun chooseInAnyWorkflow(): Observable<Effect> =
            Observable.just(Effect.InAnyWorkflowChosen)

    }

    object Reducer : (State, Effect) -> State {
        /**
         * Both WorkflowsShown and ErrorOccurred end loading. A failed load therefore leaves the
         * previous workflows in place alongside the stored error.
         */
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                is Effect.NoEffect -> state

                is Effect.LoadingStarted ->
                    state.copy(isLoading = true)

                is Effect.WorkflowsShown ->
                    state.copy(isLoading = false, workflows = effect.workflows)

                is Effect.InAnyWorkflowChosen ->
                    state.copy(inAnyWorkflow = true, chosenWorkflow = null)

                is Effect.WorkflowChosen ->
                    state.copy(inAnyWorkflow = false, chosenWorkflow = effect.workflow)

                is Effect.ErrorOccurred ->
                    state.copy(isLoading = false, error = effect.error)

                is Effect.ClearErrors ->
                    state.copy(error = null)
            }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        /**
         * Loading, error and NoEffect effects return null, so only user choices produce news.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when (effect) {
                is Effect.WorkflowChosen ->
                    News.WorkflowChosen(effect.workflow)

                is Effect.InAnyWorkflowChosen ->
                    News.InAnyWorkflowChosen

                else -> null
            }
    }

    sealed class News {
        class WorkflowChosen(val workflow: ContactsPipelineEntity) : News()
        object InAnyWorkflowChosen : News()
    }
}
