/*
 * Drives a list of tasks narrowed by a due-date group, a task type and a filter, built as an
 * MVICore ActorReducerFeature. The Bootstrapper issues LoadTasks once at start. The Actor turns
 * each Wish into use-case calls and emits Effects on the Android main thread, and the Reducer
 * folds those Effects into State. The NewsPublisher turns some wish and effect pairs into one-off
 * News. The Actor reads the State passed with each wish, so paging, the signed-in user and the
 * in-memory list all travel through State, and a load-more continues from the page stored by the
 * last full load or load-more.
 */
package com.prilelin.client.features.tasks.filteredtasks

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.datetime.getTodayEndIsoDateTime
import com.prilelin.client.domain.datetime.getTodayStartIsoDateTime
import com.prilelin.client.domain.datetime.getUpcomingTasksEndIsoDateTime
import com.prilelin.client.domain.datetime.getYesterdayEndIsoDateTime
import com.prilelin.client.domain.entities.TaskEntity
import com.prilelin.client.domain.entities.TaskGroupType
import com.prilelin.client.domain.entities.TaskGroupType.NoDueDate
import com.prilelin.client.domain.entities.TaskGroupType.Overdue
import com.prilelin.client.domain.entities.TaskGroupType.Today
import com.prilelin.client.domain.entities.TaskGroupType.Upcoming
import com.prilelin.client.domain.entities.TasksFilterEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import com.prilelin.client.domain.usecases.GetTasksUseCase
import com.prilelin.client.domain.usecases.UpdateTaskCompletionUseCase
import com.prilelin.client.domain.usecases.UpdateTaskImportanceUseCase
import com.prilelin.client.features.tasks.TaskType
import com.prilelin.client.features.tasks.TaskType.Completed
import com.prilelin.client.features.tasks.TaskType.Delegated
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.Effect
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.Effect.ClearErrors
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.Effect.LoadingMoreStarted
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.Effect.LoadingStarted
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.Effect.MoreTasksShown
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.Effect.NoEffect
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.Effect.TasksShown
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.News
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.State
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.Wish
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.Wish.CompleteTask
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.Wish.LoadMoreTasks
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.Wish.LoadTasks
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.Wish.MarkTaskAsImportant
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.Wish.NavigateBack
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.Wish.ShowTask
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.Wish.UncompleteTask
import com.prilelin.client.features.tasks.filteredtasks.FilteredTasksFeature.Wish.UnmarkTaskAsImportant
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * The four use cases go only to the Actor. Bootstrapper, Reducer and NewsPublisher are stateless
 * objects shared by every instance.
 */
class FilteredTasksFeature(
    initialState: State,
    getCurrentUserUseCase: GetCurrentUserUseCase,
    getTasksUseCase: GetTasksUseCase,
    updateTaskCompletionUseCase: UpdateTaskCompletionUseCase,
    updateTaskImportanceUseCase: UpdateTaskImportanceUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    actor = Actor(
        getCurrentUserUseCase = getCurrentUserUseCase,
        getTasksUseCase = getTasksUseCase,
        updateTaskCompletionUseCase = updateTaskCompletionUseCase,
        updateTaskImportanceUseCase = updateTaskImportanceUseCase
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {
    /**
     * Emits a single LoadTasks when the feature starts, so the first page is requested without any
     * wish from outside.
     */
    object Bootstrapper : () -> Observable<out Wish> {
        override fun invoke(): Observable<Wish> {
            return Observable.just(LoadTasks)
        }
    }

    /**
     * Maps each wish to a stream of effects. NavigateBack and ShowTask produce only NoEffect, and
     * their outcome comes from the NewsPublisher.
     */
    class Actor(
        private val getCurrentUserUseCase: GetCurrentUserUseCase,
        private val getTasksUseCase: GetTasksUseCase,
        private val updateTaskCompletionUseCase: UpdateTaskCompletionUseCase,
        private val updateTaskImportanceUseCase: UpdateTaskImportanceUseCase
    ) : (State, Wish) -> Observable<out Effect> {
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            val effect = when (wish) {
                NavigateBack -> noEffect()

                LoadTasks -> loadTasks(state)

                LoadMoreTasks -> loadMoreTasks(state)

                is ShowTask -> noEffect()

                is CompleteTask -> completeTask(wish.task, wish.completedTime, state)

                is UncompleteTask -> uncompleteTask(wish.task, wish.completedTime, state)

                is MarkTaskAsImportant -> markTaskAsImportant(wish.task, state)

                is UnmarkTaskAsImportant -> unmarkTaskAsImportant(wish.task, state)
            }

            // Every wish's stream passes through the project's onError helper, with ClearErrors
            // and an ErrorOccurred factory, and is then observed on the Android main thread, so
            // the Reducer receives effects there.
            return effect
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * The current user is fetched on every full load, because the assignee filter below
         * depends on who is signed in, and is kept in state so loadMoreTasks applies the same
         * filter. The result always replaces the list and restarts at page 1.
         */
        private fun loadTasks(state: State): Observable<Effect> {
            // Effects arrive in this order: LoadingStarted, then CurrentUserLoaded, then
            // TasksShown. For the Delegated type, no assignee is sent when the filter's assignee
            // is the signed-in user; any other assignee, or any other type, passes the filter's
            // assignee through unchanged. completed is true only for Completed, and isDelegated
            // and isImportant are sent as true for Delegated and Starred and as null otherwise.
            return getCurrentUserUseCase()
                .flatMap { currentUser ->
                    getTasksUseCase(
                        dueDateFrom = when (state.groupType) {
                            // Due-date bounds per group: Overdue has no lower bound and ends at
                            // yesterday's end, Today runs from today's start to today's end, and
                            // Upcoming runs from today's end to the upcoming-range end.
                            Overdue -> null
                            Today -> getTodayStartIsoDateTime()
                            Upcoming -> getTodayEndIsoDateTime()
                            NoDueDate -> null.toString()
                        },
                        dueDateTo = when (state.groupType) {
                            Overdue -> getYesterdayEndIsoDateTime()
                            Today -> getTodayEndIsoDateTime()
                            Upcoming -> getUpcomingTasksEndIsoDateTime()
                            NoDueDate -> null
                        },
                        assignedTo = if (state.taskType == Delegated && state.filter.assignedTo == currentUser.userId)
                            null
                        else
                            state.filter.assignedTo,
                        tags = state.filter.taggedWith,
                        completed = state.taskType == Completed,
                        isDelegated = if (state.taskType == TaskType.Delegated) true else null,
                        isImportant = if (state.taskType == TaskType.Starred) true else null,
                        page = DEFAULT_PAGE,
                        perPage = state.perPage
                    )
                        .toObservable()
                        .map<Effect> { TasksShown(it.tasks) }
                        .startWith(Effect.CurrentUserLoaded(currentUser))
                }
                .startWith(Effect.LoadingStarted)
        }

        /**
         * Requests page state.page + 1 with the same filter arguments as loadTasks, but takes the
         * signed-in user from State instead of fetching it. If no user is loaded yet, the filter's
         * assignee is sent as is. Emits LoadingMoreStarted, then MoreTasksShown after the response
         * and a 600 ms delay. Example: with page 2 in State, page 3 is requested and
         * MoreTasksShown carries 3.
         */
        private fun loadMoreTasks(state: State): Observable<Effect> {
            return getTasksUseCase(
                dueDateFrom = when (state.groupType) {
                    Overdue -> null
                    Today -> getTodayStartIsoDateTime()
                    Upcoming -> getTodayEndIsoDateTime()
                    NoDueDate -> null.toString()
                },
                dueDateTo = when (state.groupType) {
                    Overdue -> getYesterdayEndIsoDateTime()
                    Today -> getTodayEndIsoDateTime()
                    Upcoming -> getUpcomingTasksEndIsoDateTime()
                    NoDueDate -> null
                },
                assignedTo = if (state.taskType == Delegated && state.filter.assignedTo == state.currentUser?.userId)
                    null
                else
                    state.filter.assignedTo,
                tags = state.filter.taggedWith,
                completed = state.taskType == Completed,
                isDelegated = if (state.taskType == TaskType.Delegated) true else null,
                isImportant = if (state.taskType == TaskType.Starred) true else null,
                perPage = state.perPage,
                page = state.page + 1
            )
                .toObservable()
                .delay(600, TimeUnit.MILLISECONDS)
                .map<Effect> { MoreTasksShown(it.tasks, state.page + 1) }
                .startWith(Effect.LoadingMoreStarted)
        }

        /**
         * The local list is rebuilt only after the backend call completes without error, so a
         * failed call leaves the list untouched. NoEffect is emitted immediately, before the
         * request finishes.
         */
        private fun completeTask(
            task: TaskEntity,
            completedTime: String,
            state: State
        ): Observable<Effect> {
            return updateTaskCompletionUseCase(taskId = task.id, completeTime = completedTime)
                .andThen(updateTaskCompletion(task, completedTime, state))
                .startWith(NoEffect)
        }

        /**
         * The backend receives null as the completion time. The local list goes through the same
         * toggle as completeTask, so the wish's completedTime is used only if the local task has
         * no completion time.
         */
        private fun uncompleteTask(
            task: TaskEntity,
            completedTime: String,
            state: State
        ): Observable<Effect> {
            return updateTaskCompletionUseCase(taskId = task.id, completeTime = null)
                .andThen(updateTaskCompletion(task, completedTime, state))
                .startWith(NoEffect)
        }

        /**
         * Sets importance to true on the backend, then flips the local flag once that call
         * completes.
         */
        private fun markTaskAsImportant(task: TaskEntity, state: State): Observable<Effect> {
            return updateTaskImportanceUseCase(taskId = task.id, isImportant = true)
                .andThen(updateTaskImportance(task, state))
                .startWith(NoEffect)
        }

        /**
         * Mirrors markTaskAsImportant with false. The local change is the same flip, so the result
         * depends on the flag the list already holds.
         */
        private fun unmarkTaskAsImportant(task: TaskEntity, state: State): Observable<Effect> {
            return updateTaskImportanceUseCase(taskId = task.id, isImportant = false)
                .andThen(updateTaskImportance(task, state))
                .startWith(NoEffect)
        }

        /**
         * Toggles rather than sets. The task with the matching id gets completedTime when it had
         * none and null when it had one, whichever wish called this. The list comes from the State
         * captured when the wish arrived, so any list changes made while the request ran are
         * replaced. If no id matches, the list is emitted unchanged.
         */
        private fun updateTaskCompletion(
            task: TaskEntity,
            completedTime: String,
            state: State
        ): Observable<Effect> {
            val newTasks = state.tasks.map { taskEntity ->
                if (task.id == taskEntity.id) {
                    taskEntity.copy(
                        completedTime = if (taskEntity.completedTime == null) completedTime else null
                    )
                } else {
                    taskEntity
                }
            }

            // Passing the current page keeps areAllDataLoaded measured against all loaded pages.
            // Example: page 3, perPage 20 and 60 tasks give 60 < 60, which is false, so paging
            // continues.
            return Observable.just(TasksShown(newTasks, state.page))
        }

        /**
         * Uses the same id match as updateTaskCompletion, flips isImportant on the matching task,
         * and re-emits the whole list with the current page.
         */
        private fun updateTaskImportance(task: TaskEntity, state: State): Observable<Effect> {
            val newTasks = state.tasks.map { taskEntity ->
                if (task.id == taskEntity.id) {
                    taskEntity.copy(
                        isImportant = !taskEntity.isImportant
                    )
                } else {
                    taskEntity
                }
            }

            return Observable.just(TasksShown(newTasks, state.page))
        }

        /**
         * Used for wishes whose only outcome is News.
         */
        private fun noEffect(): Observable<Effect> {
            return Observable.just(NoEffect)
        }
    }

    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State {
            // For a full or local list, areAllDataLoaded is true when fewer tasks arrive than
            // perPage times page. At perPage 20 and page 1, 15 tasks give true and 20 give false.
            // MoreTasksShown checks only the new page, so 7 appended tasks at perPage 20 set it
            // true. isLoading is cleared by TasksShown and ErrorOccurred, and isLoadingMore by
            // MoreTasksShown and ErrorOccurred.
            return when (effect) {
                NoEffect -> state

                is Effect.CurrentUserLoaded -> state.copy(currentUser = effect.user)

                // A local update after completing or starring a task keeps the pages loaded so far.
                is Effect.TasksShown -> state.copy(
                    tasks = effect.tasks,
                    page = effect.page,
                    areAllDataLoaded = effect.tasks.size < state.perPage * effect.page,
                    isLoading = false
                )

                is Effect.MoreTasksShown -> state.copy(
                    tasks = state.tasks + effect.tasks,
                    page = effect.newPage,
                    areAllDataLoaded = effect.tasks.size < state.perPage,
                    isLoadingMore = false
                )

                // The current tasks stay in State until TasksShown replaces them.
                LoadingStarted -> state.copy(isLoading = true)

                LoadingMoreStarted -> state.copy(isLoadingMore = true)

                is Effect.ErrorOccurred -> state.copy(isLoading = false, isLoadingMore = false, error = effect.error)

                // Clears only the error and leaves the loading flags as they are.
                ClearErrors -> state.copy(error = null)
            }
        }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? {
            // Branches are checked in order, so TasksShown comes first: every full load and every
            // local completion or importance update publishes TasksUpdated, while MoreTasksShown
            // publishes nothing. NavigateBack and ShowTask each yield a single NoEffect, so each
            // publishes its News once.
            return when {
                effect is Effect.TasksShown -> News.TasksUpdated

                wish == NavigateBack -> News.BackClicked

                wish is ShowTask -> News.ShowTaskClicked(wish.task)

                else -> null
            }
        }
    }

    /**
     * page is the last page merged into tasks and starts at 1. perPage defaults to 20 and is sent
     * on every request. currentUser stays null until CurrentUserLoaded from the first full load.
     */
    data class State(
        val taskType: TaskType,
        val groupType: TaskGroupType,
        val filter: TasksFilterEntity,
        val currentUser: UserEntity? = null,
        val tasks: List<TaskEntity> = emptyList(),
        val perPage: Int = DEFAULT_ITEM_COUNT,
        val page: Int = DEFAULT_PAGE,
        val areAllDataLoaded: Boolean = false,
        val isLoading: Boolean = false,
        val isLoadingMore: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Wish {
        object LoadTasks : Wish()

        object LoadMoreTasks : Wish()

        class ShowTask(val task: TaskEntity) : Wish()

        class CompleteTask(val task: TaskEntity, val completedTime: String) : Wish()

        /**
         * Unlike CompleteTask, this completedTime is never sent to the backend.
         */
        class UncompleteTask(val task: TaskEntity, val completedTime: String) : Wish()

        class MarkTaskAsImportant(val task: TaskEntity) : Wish()

        class UnmarkTaskAsImportant(val task: TaskEntity) : Wish()

        object NavigateBack : Wish()
    }

    sealed class Effect {
        class CurrentUserLoaded(val user: UserEntity) : Effect()

        /**
         * page defaults to 1, which a full load relies on. Local updates pass the current page
         * instead.
         */
        class TasksShown(val tasks: List<TaskEntity>, val page: Int = DEFAULT_PAGE) : Effect()

        /**
         * newPage replaces State.page while the tasks are appended to the existing list.
         */
        class MoreTasksShown(val tasks: List<TaskEntity>, val newPage: Int) : Effect()

        object LoadingStarted : Effect()

        object LoadingMoreStarted : Effect()

        class ErrorOccurred(val error: Throwable) : Effect()

        object ClearErrors : Effect()

        object NoEffect : Effect()
    }

    sealed class News {
        object BackClicked : News()

        object TasksUpdated : News()

        class ShowTaskClicked(val task: TaskEntity) : News()
    }

    /**
     * DEFAULT_ITEM_COUNT is the default page size. DEFAULT_PAGE is both the first page requested
     * and the default page of TasksShown.
     */
    private companion object {
        const val DEFAULT_ITEM_COUNT = 20

        const val DEFAULT_PAGE = 1
    }
}
