/*
 * Runs the task filter screen as an MVICore feature, where wishes become effect streams, effects
 * are reduced into a shared State, and news goes out to the screen. On start the bootstrapper
 * loads the users and the saved filter. Editing the assignee or tags first updates the filter in
 * State. The post processor then turns that edit into a SaveFilter wish, so each change is
 * persisted and announced as FilterUpdated news.
 */
package com.prilelin.client.features.tasks.filter

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.TasksFilterEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetTasksFilterUseCase
import com.prilelin.client.domain.usecases.UpdateTasksFilterUseCase
import com.prilelin.client.features.tasks.filter.TasksFilterFeature.Effect
import com.prilelin.client.features.tasks.filter.TasksFilterFeature.Effect.*
import com.prilelin.client.features.tasks.filter.TasksFilterFeature.News
import com.prilelin.client.features.tasks.filter.TasksFilterFeature.State
import com.prilelin.client.features.tasks.filter.TasksFilterFeature.Wish
import com.prilelin.client.features.tasks.filter.TasksFilterFeature.Wish.*
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class TasksFilterFeature(
    getAllUsersUseCase: GetAllUsersUseCase,
    getTasksFilterUseCase: GetTasksFilterUseCase,
    updateTasksFilterUseCase: UpdateTasksFilterUseCase
) :
    BaseFeature<Wish, Wish, Effect, State, News>(
        initialState = State(),
        bootstrapper = Bootstrapper,
        wishToAction = { it },
        actor = Actor(
            getAllUsersUseCase,
            getTasksFilterUseCase,
            updateTasksFilterUseCase
        ),
        reducer = Reducer,
        postProcessor = PostProcessor,
        newsPublisher = NewsPublisher
    ) {

    // The filter stays null until FilterLoaded arrives, and edits made while it is null are
    // dropped by the reducer and never saved.
    data class State(
        val filter: TasksFilterEntity? = null,
        val users: List<UserEntity> = listOf(),
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Wish {
        object LoadFilter : Wish()
        object LoadUsers : Wish()
        object ChooseAssignedTo : Wish()
        object ChooseTaggedWith : Wish()
        class SaveFilter(val filter: TasksFilterEntity) : Wish()
        class ChangeAssignedTo(val user: UserEntity) : Wish()
        class ChangeTaggedWith(val tags: List<TagEntity>) : Wish()
        object CloseScreen : Wish()
    }

    sealed class Effect {
        class FilterLoaded(val filter: TasksFilterEntity) : Effect()
        class UsersLoaded(val users: List<UserEntity>) : Effect()
        class AssignedToChanged(val user: UserEntity) : Effect()
        class TaggedWithChanged(val tags: List<TagEntity>) : Effect()
        class FilterSaved(val filter: TasksFilterEntity) : Effect()
        object LoadingStarted : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        object NoEffect : Effect()
    }

    sealed class News {
        class FilterUpdated(val filter: TasksFilterEntity) : News()
        class ChooseAssignedToClicked(val user: UserEntity) : News()
        class ChooseTaggedWithClicked(val tags: List<TagEntity>) : News()
        object BackClicked : News()
    }

    class Actor(
        private val getAllUsersUseCase: GetAllUsersUseCase,
        private val getTasksFilterUseCase: GetTasksFilterUseCase,
        private val updateTasksFilterUseCase: UpdateTasksFilterUseCase
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Every branch's stream goes through onError with ClearErrors and an ErrorOccurred
         * mapping. Each stream is then observed on the Android main thread, so the reducer, post
         * processor and news publisher receive its effects there.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                is LoadUsers -> loadUsers()
                is LoadFilter -> loadTasksFilter()
                is ChangeAssignedTo -> changeAssignedTo(wish.user)
                is ChangeTaggedWith -> changeTaggedWith(wish.tags)
                is SaveFilter -> saveFilter(wish.filter)
                is ChooseAssignedTo -> noEffect()
                is ChooseTaggedWith -> noEffect()
                is CloseScreen -> noEffect()
            }.onError(Effect.ClearErrors) { ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Unlike the filter load, this starts with NoEffect rather than LoadingStarted, so loading
         * users never sets isLoading.
         */
        private fun loadUsers(): Observable<Effect> =
            getAllUsersUseCase(false)
                .map<Effect> { UsersLoaded(it) }
                .startWith(Effect.NoEffect)

        /**
         * LoadingStarted sets isLoading to true, and only FilterLoaded or ErrorOccurred sets it
         * back to false.
         */
        private fun loadTasksFilter(): Observable<Effect> =
            getTasksFilterUseCase().map<Effect> { FilterLoaded(it) }
                .startWith(LoadingStarted)

        private fun changeAssignedTo(user: UserEntity): Observable<Effect> =
            Observable.just(AssignedToChanged(user))

        private fun changeTaggedWith(tags: List<TagEntity>): Observable<Effect> =
            Observable.just(TaggedWithChanged(tags))

        /**
         * FilterSaved is emitted only after the update completes, and it carries the same filter
         * the wish held.
         */
        private fun saveFilter(filter: TasksFilterEntity): Observable<Effect> =
            updateTasksFilterUseCase(filter)
                .andThen(Observable.just<Effect>(Effect.FilterSaved(filter)))
                .startWith(Effect.NoEffect)

        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
    }

    object Reducer : (State, Effect) -> State {

        /**
         * The assignee and tag edits copy state.filter with a safe call, so they leave a null
         * filter null. A tag with a null name is stored as an empty string: tags named "a" and
         * null give taggedWith ["a", ""].
         */
        override fun invoke(state: State, effect: Effect): State {
            return when (effect) {
                is Effect.NoEffect -> state
                is Effect.UsersLoaded -> state.copy(users = effect.users)
                is Effect.FilterLoaded -> state.copy(filter = effect.filter, isLoading = false)
                is Effect.AssignedToChanged -> state.copy(filter = state.filter?.copy(assignedTo = effect.user.userId))
                is Effect.TaggedWithChanged -> state.copy(filter = state.filter?.copy(taggedWith = effect.tags.map { it.tagName ?: "" }))
                is Effect.FilterSaved -> state.copy(filter = effect.filter)
                is Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.ErrorOccurred -> state.copy(error = effect.error, isLoading = false)
                is Effect.ClearErrors -> state.copy(error = null)
            }
        }
    }

    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> {
            // Emits LoadUsers and then LoadFilter, and the actor handles each one like a wish sent
            // from the screen.
            return Observable.fromArray(LoadUsers, LoadFilter)
        }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        /**
         * The branches are checked in order, so FilterSaved produces FilterUpdated whatever the
         * wish was. The other cases compare the wish by equality against the singleton objects.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                effect is Effect.FilterSaved -> News.FilterUpdated(effect.filter)
                wish == CloseScreen -> News.BackClicked
                wish == ChooseAssignedTo -> {
                    // If the filter is null or no loaded user has the assigned userId, the result
                    // is null and no news is sent.
                    val user = state.users.find { it.userId == state.filter?.assignedTo }
                    user?.let { News.ChooseAssignedToClicked(it) }
                }
                wish == ChooseTaggedWith -> {
                    // Tags are rebuilt from the stored names with only tagName set, and a missing
                    // filter or tag list gives an empty list.
                    val tags = state.filter?.taggedWith?.map { TagEntity(tagName = it) } ?: emptyList()
                    News.ChooseTaggedWithClicked(tags)
                }
                else -> null
            }
    }

    object PostProcessor : (Wish, Effect, State) -> Wish? {
        /**
         * The state here has already been reduced. SaveFilter therefore carries the filter with
         * the new assignee or tags: ChangeAssignedTo gives AssignedToChanged, the reducer updates
         * filter.assignedTo, SaveFilter follows, and FilterSaved then leads to FilterUpdated news.
         * A null filter yields no wish.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? =
            if (effect is AssignedToChanged || effect is TaggedWithChanged)
                state.filter?.let { SaveFilter(it) }
            else null
    }
}
