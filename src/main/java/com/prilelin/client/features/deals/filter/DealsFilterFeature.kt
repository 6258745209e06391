/*
 * Drives a deal-filter screen as an MVICore feature. Incoming wishes pass unchanged to the Actor,
 * which turns each into a stream of effects. The Reducer folds those effects into an immutable
 * State holding the filter, the loaded pipelines and users, and the visibility of three pickers.
 * At start the Bootstrapper queues pipeline and user loading. Whenever a reduced effect edits the
 * filter, the PostProcessor feeds back a SaveFilter wish carrying the new filter. The
 * NewsPublisher reports the resulting FilterSaved outward, alongside navigation requests, so every
 * filter edit is followed by persistence.
 */
package com.prilelin.client.features.deals.filter

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.DealStatusType
import com.prilelin.client.domain.entities.DealsFilterEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.entities.SortType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetNewDealPipelinesUseCase
import com.prilelin.client.domain.usecases.GetPipelinesUseCase
import com.prilelin.client.domain.usecases.UpdateDealsFilterUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import com.prilelin.client.features.deals.filter.DealsFilterFeature.State
import com.prilelin.client.domain.entities.name

/**
 * Wish doubles as the Action type because wishToAction returns its input, so the Actor,
 * PostProcessor and NewsPublisher all match directly on Wish subclasses.
 */
class DealsFilterFeature(
        initialState: State,
        getPipelinesUseCase: GetPipelinesUseCase,
        getNewDealPipelinesUseCase: GetNewDealPipelinesUseCase,
        getAllUsersUseCase: GetAllUsersUseCase,
        updateDealsFilterUseCase: UpdateDealsFilterUseCase
) : BaseFeature<DealsFilterFeature.Wish, DealsFilterFeature.Wish, DealsFilterFeature.Effect, DealsFilterFeature.State, DealsFilterFeature.News>(
        initialState = initialState,
        bootstrapper = Bootstrapper,
        wishToAction = { wish -> wish },
        actor = Actor(getPipelinesUseCase, getNewDealPipelinesUseCase, getAllUsersUseCase, updateDealsFilterUseCase),
        reducer = Reducer,
        postProcessor = PostProcessor,
        newsPublisher = NewsPublisher
) {

    // Immutable snapshot that the Reducer replaces on every effect. Only filter is required; the
    // rest start empty, hidden, idle and error-free. isLoading is raised only by LoadingStarted
    // and lowered only by PipelinesLoaded or ErrorOccurred.
    data class State(
            val filter: DealsFilterEntity,
            val pipelines: List<PipelineEntity> = emptyList(),
            val newPipelines: List<NewDealPipelineEntity> = emptyList(),
            val users: List<UserEntity> = emptyList(),
            val pipelinesVisible: Boolean = false,
            val statusesVisible: Boolean = false,
            val sortTypesVisible: Boolean = false,
            val isLoading: Boolean = false,
            val error: Throwable? = null
    ) {

        // Resolves the filter's assigned user ids against the loaded users, skipping unknown ids
        val assignedTo: List<UserEntity>?
            get() = filter.assignedTo?.mapNotNull { id -> users.firstOrNull { user -> user.userId == id } }

    }

    // Wishes come from the view and, for SaveFilter, also from the PostProcessor. CloseScreen,
    // ChooseAssignedTo and ChooseTags change no state and exist only to trigger news.
    sealed class Wish {

        object LoadPipelines : Wish()
        object LoadUsers : Wish()
        object CloseScreen : Wish()
        object ShowPipelines : Wish()
        object HidePipelines : Wish()
        class ChangePipeline(val pipeline: PipelineEntity) : Wish()
        class ChangeNewDealPipeline(val pipeline: NewDealPipelineEntity) : Wish()
        object ChooseAssignedTo : Wish()
        /**
         * A null list removes the assignee restriction, because the Reducer stores null rather
         * than an empty id list.
         */
        class ChangeAssignedTo(val user: List<UserEntity>?) : Wish()
        object ChooseTags : Wish()
        class ChangeTags(val tags: List<String>) : Wish()
        object ShowDealStatuses : Wish()
        object HideDealStatuses : Wish()
        class ChangeDealStatus(val status: DealStatusType) : Wish()
        object ShowSortTypes : Wish()
        object HideSortTypes : Wish()
        class ChangeSortType(val sortType: SortType) : Wish()
        class ChangeStuck(val stuck: Boolean) : Wish()
        class SaveFilter(val filter: DealsFilterEntity) : Wish()

    }

    sealed class Effect {

        object LoadingStarted : Effect()
        /**
         * Leaves state untouched but still counts as an effect, so the NewsPublisher and
         * PostProcessor are called for the wish that produced it.
         */
        object NoEffect : Effect()
        class PipelinesLoaded(val newPipelines: List<NewDealPipelineEntity>, val pipelines: List<PipelineEntity>) : Effect()
        class UsersLoaded(val users: List<UserEntity>) : Effect()
        object PipelinesShown : Effect()
        object PipelinesHidden : Effect()
        class PipelineChanged(val pipeline: PipelineEntity) : Effect()
        class NewDealPipelineChanged(val pipeline: NewDealPipelineEntity) : Effect()
        class AssignedToChanged(val user: List<UserEntity>?) : Effect()
        class TagsChanged(val tags: List<String>) : Effect()
        object DealStatusesShown : Effect()
        object DealStatusesHidden : Effect()
        class DealStatusChanged(val status: DealStatusType) : Effect()
        object SortTypesShown : Effect()
        object SortTypesHidden : Effect()
        class SortTypeChanged(val sortType: SortType) : Effect()
        class StuckChanged(val stuck: Boolean) : Effect()
        class FilterSaved(val filter: DealsFilterEntity) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()

    }

    // Sent to the host: BackClicked and the two Choose events ask it to navigate, and
    // FilterUpdated reports a filter the update use case has stored.
    sealed class News {

        object BackClicked : News()
        class ChooseAssignedToClicked(val users: List<UserEntity>?) : News()
        class ChooseTagsClicked(val tags: List<String>) : News()
        class FilterUpdated(val filter: DealsFilterEntity) : News()

    }

    // Most wishes map to one synchronous effect; only loading and saving call use cases.
    class Actor(
            private val getPipelinesUseCase: GetPipelinesUseCase,
            private val getNewDealPipelinesUseCase: GetNewDealPipelinesUseCase,
            private val getAllUsersUseCase: GetAllUsersUseCase,
            private val updateDealsFilterUseCase: UpdateDealsFilterUseCase
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * The when is exhaustive over Wish, so a new Wish subclass will not compile until it is
         * mapped here. Each resulting stream goes through the shared onError helper, with
         * ClearErrors and an ErrorOccurred builder for the thrown error. It then emits on the
         * Android main thread, so reduced state changes arrive there.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
                when (wish) {
                    is Wish.CloseScreen -> noEffect()
                    is Wish.LoadPipelines -> loadPipelines()
                    is Wish.LoadUsers -> loadUsers()
                    is Wish.ShowPipelines -> showPipelines()
                    is Wish.HidePipelines -> hidePipelines()
                    is Wish.ChangePipeline -> changePipeline(wish.pipeline)
                    is Wish.ChangeNewDealPipeline -> changeNewDealPipeline(wish.pipeline)
                    is Wish.ChooseAssignedTo -> noEffect()
                    is Wish.ChangeAssignedTo -> changeAssignedTo(wish.user)
                    is Wish.ChooseTags -> noEffect()
                    is Wish.ChangeTags -> changeTags(wish.tags)
                    is Wish.ShowDealStatuses -> showDealStatuses()
                    is Wish.HideDealStatuses -> hideDealStatuses()
                    is Wish.ChangeDealStatus -> changeDealStatus(wish.status)
                    is Wish.ShowSortTypes -> showSortTypes()
                    is Wish.HideSortTypes -> hideSortTypes()
                    is Wish.ChangeSortType -> changeSortType(wish.sortType)
                    is Wish.ChangeStuck -> changeStuck(wish.stuck)
                    is Wish.SaveFilter -> saveFilter(wish.filter)
                }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                        .observeOn(AndroidSchedulers.mainThread())

        /**
         * Emits LoadingStarted first, then zips the two use-case results, so PipelinesLoaded waits
         * for both and is never produced if either fails. Only available new-deal pipelines and
         * pipelines with at least one stage are kept; three pipelines where one has no stages
         * yield two. The cast widens the zipped type to Effect.
         */
        private fun loadPipelines(): Observable<Effect> =
                Observable.zip(
                        getNewDealPipelinesUseCase().toObservable(),
                        getPipelinesUseCase().toObservable(),
                        BiFunction { newPipelines: List<NewDealPipelineEntity>, pipelines: List<PipelineEntity> -> Effect.PipelinesLoaded(newPipelines.filter { it.isAvailable }, pipelines.filter { it.stages.isNotEmpty() }) }
                ).map { it as Effect }
                        .startWith(Effect.LoadingStarted)

        /**
         * Loads users without touching isLoading; the leading NoEffect reduces to the same state.
         * Each emission replaces the whole user list.
         */
        private fun loadUsers(): Observable<Effect> =
                getAllUsersUseCase(false)
                        .map<Effect> { Effect.UsersLoaded(it) }
                        .startWith(Effect.NoEffect)

        private fun showPipelines(): Observable<Effect> =
                Observable.just(Effect.PipelinesShown)

        private fun hidePipelines(): Observable<Effect> =
                Observable.just(Effect.PipelinesHidden)

        private fun changePipeline(pipeline: PipelineEntity): Observable<Effect> =
                Observable.just(Effect.PipelineChanged(pipeline))

        private fun changeNewDealPipeline(pipeline: NewDealPipelineEntity): Observable<Effect> =
                Observable.just(Effect.NewDealPipelineChanged(pipeline))

        private fun changeAssignedTo(user: List<UserEntity>?): Observable<Effect> =
                Observable.just(Effect.AssignedToChanged(user))

        private fun changeTags(tags: List<String>): Observable<Effect> =
                Observable.just(Effect.TagsChanged(tags))

        private fun showDealStatuses(): Observable<Effect> =
                Observable.just(Effect.DealStatusesShown)

        private fun hideDealStatuses(): Observable<Effect> =
                Observable.just(Effect.DealStatusesHidden)

        private fun changeDealStatus(status: DealStatusType): Observable<Effect> =
                Observable.just(Effect.DealStatusChanged(status))

        private fun showSortTypes(): Observable<Effect> =
                Observable.just(Effect.SortTypesShown)

        private fun hideSortTypes(): Observable<Effect> =
                Observable.just(Effect.SortTypesHidden)

        private fun changeSortType(sortType: SortType): Observable<Effect> =
                Observable.just(Effect.SortTypeChanged(sortType))

        private fun changeStuck(stuck: Boolean): Observable<Effect> =
                Observable.just(Effect.StuckChanged(stuck))

        /**
         * Runs the update use case first and emits FilterSaved with the same filter only after it
         * completes. A failure skips FilterSaved and goes through the Actor's error handling.
         * FilterSaved is absent from the PostProcessor's list, so a save never triggers another
         * save.
         */
        private fun saveFilter(filter: DealsFilterEntity): Observable<Effect> =
                updateDealsFilterUseCase(filter)
                        .andThen(Observable.just(Effect.FilterSaved(filter)) as Observable<Effect>)
                        .startWith(Effect.NoEffect)

        /**
         * Used for wishes whose only outcome is news; without an emitted effect the NewsPublisher
         * would never see them.
         */
        private fun noEffect(): Observable<Effect> =
                Observable.just(Effect.NoEffect)

    }

    // Runs once when the feature is created. Both wishes then pass through the Actor exactly like
    // wishes from the view.
    object Bootstrapper : () -> Observable<Wish> {

        override fun invoke(): Observable<Wish> =
                Observable.fromArray(
                        Wish.LoadPipelines,
                        Wish.LoadUsers
                )

    }

    // Pure function; the effect decides which fields of the state and its filter are replaced.
    object Reducer : (State, Effect) -> State {

        /**
         * Picking a pipeline, status or sort type also closes that picker. Both pipeline kinds
         * write the same pipelineId and are told apart only by newPipelineSelected; choosing
         * new-deal pipeline 5 yields pipelineId 5 with newPipelineSelected true. Status is stored
         * through toString and sort type through name, so the filter holds strings. Assignees are
         * reduced to their user ids. FilterSaved overwrites the whole filter with the saved one.
         */
        override fun invoke(state: State, effect: Effect): State =
                when (effect) {
                    is Effect.NoEffect -> state
                    is Effect.LoadingStarted -> state.copy(isLoading = true)
                    is Effect.PipelinesLoaded -> state.copy(pipelines = effect.pipelines, newPipelines = effect.newPipelines, isLoading = false)
                    is Effect.UsersLoaded -> state.copy(users = effect.users)
                    is Effect.PipelinesShown -> state.copy(pipelinesVisible = true)
                    is Effect.PipelinesHidden -> state.copy(pipelinesVisible = false)
                    is Effect.PipelineChanged -> state.copy(filter = state.filter.copy(pipelineId = effect.pipeline.pipelineId, newPipelineSelected = false), pipelinesVisible = false)
                    is Effect.NewDealPipelineChanged -> state.copy(filter = state.filter.copy(pipelineId = effect.pipeline.pipelineId, newPipelineSelected = true), pipelinesVisible = false)
                    is Effect.AssignedToChanged -> state.copy(filter = state.filter.copy(assignedTo = effect.user?.map { it.userId }))
                    is Effect.TagsChanged -> state.copy(filter = state.filter.copy(tags = effect.tags))
                    is Effect.DealStatusesShown -> state.copy(statusesVisible = true)
                    is Effect.DealStatusesHidden -> state.copy(statusesVisible = false)
                    is Effect.DealStatusChanged -> state.copy(filter = state.filter.copy(status = effect.status.toString()), statusesVisible = false)
                    is Effect.SortTypesShown -> state.copy(sortTypesVisible = true)
                    is Effect.SortTypesHidden -> state.copy(sortTypesVisible = false)
                    is Effect.SortTypeChanged -> state.copy(filter = state.filter.copy(sortType = effect.sortType.name), sortTypesVisible = false)
                    is Effect.StuckChanged -> state.copy(filter = state.filter.copy(stuck = effect.stuck))
                    is Effect.FilterSaved -> state.copy(filter = effect.filter)
                    is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                    is Effect.ClearErrors -> state.copy(error = null)
                }

    }

    // MVICore calls this after reducing, with the new state, so state.filter already contains the
    // edit. For example, StuckChanged(true) leads to SaveFilter carrying stuck = true. Show, hide,
    // load, error and FilterSaved effects return null and persist nothing.
    object PostProcessor : (Wish, Effect, State) -> Wish? {

        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? =
                when (effect) {
                    is Effect.PipelineChanged,
                    is Effect.NewDealPipelineChanged,
                    is Effect.DealStatusChanged,
                    is Effect.SortTypeChanged,
                    is Effect.AssignedToChanged,
                    is Effect.TagsChanged,
                    is Effect.StuckChanged -> Wish.SaveFilter(state.filter)
                    else -> null
                }

    }

    object NewsPublisher : (Wish, Effect, State) -> News? {

        /**
         * Conditions are tried top to bottom and the first match wins. FilterSaved is detected by
         * effect, the rest by wish; the equality test works because those wishes are singleton
         * objects.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
                when {
                    effect is Effect.FilterSaved -> News.FilterUpdated(effect.filter)
                    wish == Wish.CloseScreen -> News.BackClicked
                    // Uses State.assignedTo, so ids whose users are not yet loaded are left out of
                    // the list handed to the picker.
                    wish == Wish.ChooseAssignedTo -> News.ChooseAssignedToClicked(state.assignedTo)
                    // Hands over the tags currently stored in the filter, which already include
                    // any earlier TagsChanged edit.
                    wish == Wish.ChooseTags -> News.ChooseTagsClicked(state.filter.tags)
                    else -> null
                }

    }

}
