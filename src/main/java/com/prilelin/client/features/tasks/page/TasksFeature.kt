/*
 * Drives a task list screen as an MVICore feature. Each Wish is also its own action: the Actor
 * turns it into a stream of Effects from the use cases, the Reducer folds those effects into an
 * immutable State, the PostProcessor turns some effects into a follow-up LoadTasks, and the
 * NewsPublisher sends one-off navigation News. At start the Bootstrapper asks for the current user
 * and the tasks filter, and the loaded filter then triggers the first task load. Non-completed
 * views load four due-date groups in parallel and merge them into one TasksShown, while the
 * Completed view loads a single list. Completion and importance toggles call the backend, then
 * patch the in-memory groups, and that patch leads to a reload.
 */
package com.prilelin.client.features.tasks.page

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.datetime.getTodayEndIsoDateTime
import com.prilelin.client.domain.datetime.getTodayStartIsoDateTime
import com.prilelin.client.domain.datetime.getUpcomingTasksEndIsoDateTime
import com.prilelin.client.domain.datetime.getYesterdayEndIsoDateTime
import com.prilelin.client.domain.entities.TaskEntity
import com.prilelin.client.domain.entities.TaskGroupType
import com.prilelin.client.domain.entities.TasksEntity
import com.prilelin.client.domain.entities.TasksFilterEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import com.prilelin.client.domain.usecases.GetTasksFilterUseCase
import com.prilelin.client.domain.usecases.GetTasksUseCase
import com.prilelin.client.domain.usecases.UpdateTaskCompletionUseCase
import com.prilelin.client.domain.usecases.UpdateTaskImportanceUseCase
import com.prilelin.client.features.tasks.TaskType

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Constructor arguments go unchanged to the Actor. The Bootstrapper, Reducer, PostProcessor and
 * NewsPublisher are stateless objects, so all per-screen data lives in State, which starts from
 * initialState.
 */
class TasksFeature(
    initialState: State,
    getCurrentUserUseCase: GetCurrentUserUseCase,
    getTasksFilterUseCase: GetTasksFilterUseCase,
    getTasksUseCase: GetTasksUseCase,
    updateTaskCompletionUseCase: UpdateTaskCompletionUseCase,
    updateTaskImportanceUseCase: UpdateTaskImportanceUseCase
) : BaseFeature<
        TasksFeature.Wish,
        TasksFeature.Wish,
        TasksFeature.Effect,
        TasksFeature.State,
        TasksFeature.News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher,
    actor = Actor(
        getCurrentUserUseCase = getCurrentUserUseCase,
        getTasksFilterUseCase = getTasksFilterUseCase,
        getTasksUseCase = getTasksUseCase,
        updateTaskCompletionUseCase = updateTaskCompletionUseCase,
        updateTaskImportanceUseCase = updateTaskImportanceUseCase
    )
) {

    // Each group field stays null until its first load, and the local toggles below keep a null
    // group null instead of creating it. LoadingStarted sets isLoading, and any shown-tasks or
    // error effect clears it. perPage applies only to the four grouped queries, while page is sent
    // by both the grouped and the Completed queries.
    data class State(
        val taskType: TaskType,
        val currentUser: UserEntity? = null,
        val filter: TasksFilterEntity? = null,
        val overdueTasks: TasksEntity? = null,
        val todayTasks: TasksEntity? = null,
        val upcomingTasks: TasksEntity? = null,
        val noDueDateTasks: TasksEntity? = null,
        val completedTasks: TasksEntity? = null,
        val perPage: Int = DEFAULT_ITEM_COUNT,
        val page: Int = DEFAULT_PAGE,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    // Because wishToAction is the identity, these are also the actions that the Actor,
    // PostProcessor and NewsPublisher receive. A LoadTasks returned by the PostProcessor takes the
    // same path as one sent by the UI.
    sealed class Wish {
        object LoadCurrentUser : Wish()
        object LoadTasksFilter : Wish()
        object LoadTasks : Wish()
        class ShowTask(val task: TaskEntity) : Wish()
        class ShowAllTasksByGroup(val groupType: TaskGroupType) : Wish()
        class UpdateFilter(val filter: TasksFilterEntity) : Wish()
        /**
         * completedTime is sent to the backend. Locally the matching item is toggled, and it takes
         * this value only if it had no completion time.
         */
        class CompleteTask(val task: TaskEntity, val completedTime: String) : Wish()
        /**
         * The backend receives null, not this completedTime. Locally the value is used only if the
         * matching item had no completion time.
         */
        class UncompleteTask(val task: TaskEntity, val completedTime: String) : Wish()
        class MarkTaskAsImportant(val task: TaskEntity) : Wish()
        class UnmarkTaskAsImportant(val task: TaskEntity) : Wish()
    }

    // Every effect except NoEffect and ClearErrors changes a State field. PostProcessor decides
    // which of them start a reload.
    sealed class Effect {
        object LoadingStarted : Effect()
        class CurrentUserLoaded(val user: UserEntity) : Effect()
        class TasksFilterLoaded(val filter: TasksFilterEntity) : Effect()
        class TasksShown(
            val overdueTasks: TasksEntity?,
            val todayTasks: TasksEntity?,
            val upcomingTasks: TasksEntity?,
            val noDueDateTasks: TasksEntity?
        ) : Effect()
        class OverdueTasksShown(val tasks: TasksEntity?) : Effect()
        class TodayTasksShown(val tasks: TasksEntity?) : Effect()
        class UpcomingTasksShown(val tasks: TasksEntity?) : Effect()
        class NoDueDateTasksShown(val tasks: TasksEntity?) : Effect()
        class CompletedTasksShown(val tasks: TasksEntity?) : Effect()
        class FilterUpdated(val filter: TasksFilterEntity) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        /**
         * Passed to the onError helper in Actor.invoke. The Reducer answers it by setting error to
         * null.
         */
        object ClearErrors : Effect()
        /**
         * Leaves State unchanged but still reaches the PostProcessor and NewsPublisher. That is
         * how ShowTask and ShowAllTasksByGroup produce their News.
         */
        object NoEffect : Effect()
    }

    // One-off navigation events. They are built from the wish and never stored in State.
    sealed class News {
        class ShowTaskClicked(val task: TaskEntity) : News()
        class ShowAllTasksByGroupClicked(
            val taskType: TaskType,
            val groupType: TaskGroupType,
            val filter: TasksFilterEntity
        ) : News()
    }

    // Maps each action to an Observable of effects. It reads the State snapshot that comes with
    // the action, so local patches work from the groups as they were when the wish arrived.
    class Actor(
        private val getCurrentUserUseCase: GetCurrentUserUseCase,
        private val getTasksFilterUseCase: GetTasksFilterUseCase,
        private val getTasksUseCase: GetTasksUseCase,
        private val updateTaskCompletionUseCase: UpdateTaskCompletionUseCase,
        private val updateTaskImportanceUseCase: UpdateTaskImportanceUseCase
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * The when is exhaustive over Wish, so a new Wish subclass will not compile until it is
         * handled here. Failures from any branch go through the onError helper, which gets
         * ErrorOccurred built from the throwable and ClearErrors as its clearing effect. All
         * effects are then delivered on the Android main thread.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                Wish.LoadCurrentUser -> loadCurrentUser()
                Wish.LoadTasksFilter -> loadTasksFilter()
                Wish.LoadTasks -> loadTasks(state = state)
                is Wish.ShowTask -> noEffect()
                is Wish.ShowAllTasksByGroup -> noEffect()
                is Wish.UpdateFilter -> updateFilter(filter = wish.filter)
                is Wish.CompleteTask -> completeTask(
                    task = wish.task,
                    completedTime = wish.completedTime,
                    state = state
                )
                is Wish.UncompleteTask -> uncompleteTask(
                    task = wish.task,
                    completedTime = wish.completedTime,
                    state = state
                )
                is Wish.MarkTaskAsImportant -> markTaskAsImportant(
                    task = wish.task,
                    state = state
                )
                is Wish.UnmarkTaskAsImportant -> unmarkTaskAsImportant(
                    task = wish.task,
                    state = state
                )
            }.onError(clearErrorEffect = Effect.ClearErrors) { error ->
                Effect.ErrorOccurred(error = error)
            }.observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Starts with NoEffect instead of LoadingStarted, so fetching the user never sets
         * isLoading. The user arrives only through CurrentUserLoaded.
         */
        private fun loadCurrentUser(): Observable<Effect> {
            return getCurrentUserUseCase()
                .map<Effect> { user -> Effect.CurrentUserLoaded(user = user) }
                .startWith(Effect.NoEffect)
        }

        /**
         * LoadingStarted sets isLoading here, and TasksFilterLoaded does not clear it. The flag
         * stays set until the LoadTasks that PostProcessor queues for the loaded filter emits a
         * shown-tasks or error effect.
         */
        private fun loadTasksFilter(): Observable<Effect> {
            return getTasksFilterUseCase()
                .map<Effect> { filter -> Effect.TasksFilterLoaded(filter = filter) }
                .startWith(Effect.LoadingStarted)
        }

        /**
         * Returns NoEffect, not an error, while the filter is still null. A LoadTasks that arrives
         * before TasksFilterLoaded is therefore dropped, and the one queued by TasksFilterLoaded
         * does the real load.
         */
        private fun loadTasks(state: State): Observable<Effect> {
            // The Completed view skips the due-date groups and also the Delegated wait below.
            if (state.taskType == TaskType.Completed) {
                return loadCompletedTasks(state = state)
            }
            val filter = state.filter ?: return noEffect()
            // A Delegated view with an assignee waits for the current user. CurrentUserLoaded
            // later triggers LoadTasks again through PostProcessor.
            if (state.taskType == TaskType.Delegated && state.currentUser == null && filter.assignedTo != null) {
                return noEffect()
            }
            // Zip waits for all four queries and emits one combined value, so the four groups
            // replace State together in a single TasksShown. If any query fails, the whole load
            // fails and no group changes. The ranges are: up to yesterday's end, today's start to
            // today's end, and today's end to the upcoming end. The last query passes the text
            // "null" as dueDateFrom, while the other unset bounds stay Kotlin null.
            return Observable.zip(
                getTasksObservable(
                    dueDateTo = getYesterdayEndIsoDateTime(),
                    filter = filter,
                    state = state
                ),
                getTasksObservable(
                    dueDateFrom = getTodayStartIsoDateTime(),
                    dueDateTo = getTodayEndIsoDateTime(),
                    filter = filter,
                    state = state
                ),
                getTasksObservable(
                    dueDateFrom = getTodayEndIsoDateTime(),
                    dueDateTo = getUpcomingTasksEndIsoDateTime(),
                    filter = filter,
                    state = state
                ),
                // Tasks without a due date
                getTasksObservable(
                    dueDateFrom = "null",
                    filter = filter,
                    state = state
                ),
                io.reactivex.functions.Function4 { overdueTasks: TasksEntity,
                                                   todayTasks: TasksEntity,
                                                   upcomingTasks: TasksEntity,
                                                   noDueDateTasks: TasksEntity ->
                    GroupedTasksEntity(
                        overdueTasks = overdueTasks,
                        todayTasks = todayTasks,
                        upcomingTasks = upcomingTasks,
                        noDueDateTasks = noDueDateTasks
                    )
                }
            )
                .map<Effect> { tasks ->
                    Effect.TasksShown(
                        overdueTasks = tasks.overdueTasks,
                        todayTasks = tasks.todayTasks,
                        upcomingTasks = tasks.upcomingTasks,
                        noDueDateTasks = tasks.noDueDateTasks
                    )
                }
                .startWith(Effect.LoadingStarted)
        }

        /**
         * Completed tasks ignore state.perPage and ask for up to DEFAULT_MAX_ITEM_COUNT (50) items
         * on state.page. The query has no due-date range and no delegated or important flag, and
         * the result replaces only completedTasks.
         */
        private fun loadCompletedTasks(state: State): Observable<Effect> {
            val filter = state.filter ?: return noEffect()
            return getTasksUseCase(
                assignedTo = filter.assignedTo,
                tags = filter.taggedWith,
                completed = true,
                page = state.page,
                perPage = DEFAULT_MAX_ITEM_COUNT
            )
                .toObservable()
                .map<Effect> { tasks -> Effect.CompletedTasksShown(tasks = tasks) }
                .startWith(Effect.LoadingStarted)
        }

        /**
         * Builds one group query from the filter and the current view. Any date bound the caller
         * omits stays null.
         */
        private fun getTasksObservable(
            dueDateFrom: String? = null,
            dueDateTo: String? = null,
            filter: TasksFilterEntity,
            state: State
        ): Observable<TasksEntity> {
            // In the Delegated view, a filter assignee equal to the current user's id is dropped.
            // For example, with userId "u1", assignedTo "u1" sends null and assignedTo "u2" sends
            // "u2". If the filter assignee and the current user are both null, the comparison is
            // true and null is sent.
            val assignedTo = if (state.taskType == TaskType.Delegated) {
                if (filter.assignedTo == state.currentUser?.userId) {
                    null
                } else {
                    filter.assignedTo
                }
            } else {
                filter.assignedTo
            }
            // completed is always false here, because loadTasks returns early for the Completed
            // view. The delegated and important flags are either true or null, so other views send
            // no value for them rather than false.
            return getTasksUseCase(
                dueDateFrom = dueDateFrom,
                dueDateTo = dueDateTo,
                assignedTo = assignedTo,
                tags = filter.taggedWith,
                completed = state.taskType == TaskType.Completed,
                isDelegated = if (state.taskType == TaskType.Delegated) true else null,
                isImportant = if (state.taskType == TaskType.Starred) true else null,
                page = state.page,
                perPage = state.perPage
            )
                .toObservable()
        }

        /**
         * Emits only FilterUpdated. The Reducer stores the filter, and PostProcessor then queues
         * LoadTasks, which reads it.
         */
        private fun updateFilter(filter: TasksFilterEntity): Observable<Effect> {
            return Observable.just(Effect.FilterUpdated(filter = filter))
        }

        /**
         * The backend update runs first, and andThen emits the local patches only after it
         * completes. A failure therefore leaves the groups untouched and yields ErrorOccurred. The
         * leading NoEffect leaves isLoading as it was.
         */
        private fun completeTask(
            task: TaskEntity,
            completedTime: String,
            state: State
        ): Observable<Effect> {
            return updateTaskCompletionUseCase(
                taskId = task.id,
                completeTime = completedTime
            )
                .andThen(
                    updateTaskCompletion(
                        task = task,
                        completedTime = completedTime,
                        state = state
                    )
                )
                .startWith(Effect.NoEffect)
        }

        private fun uncompleteTask(
            task: TaskEntity,
            completedTime: String,
            state: State
        ): Observable<Effect> {
            // The backend receives null to clear the completion. The completedTime argument only
            // feeds the local toggle.
            return updateTaskCompletionUseCase(
                taskId = task.id,
                completeTime = null
            )
                .andThen(
                    updateTaskCompletion(
                        task = task,
                        completedTime = completedTime,
                        state = state
                    )
                )
                .startWith(Effect.NoEffect)
        }

        /**
         * Sends isImportant = true, then flips the flag of the matching item in every loaded group
         * of the snapshot.
         */
        private fun markTaskAsImportant(task: TaskEntity, state: State): Observable<Effect> {
            return updateTaskImportanceUseCase(taskId = task.id, isImportant = true)
                .andThen(updateTaskImportance(task = task, state = state))
                .startWith(Effect.NoEffect)
        }

        /**
         * Same flow as markTaskAsImportant but sends false. The local patch still flips the flag
         * rather than setting it.
         */
        private fun unmarkTaskAsImportant(task: TaskEntity, state: State): Observable<Effect> {
            return updateTaskImportanceUseCase(taskId = task.id, isImportant = false)
                .andThen(updateTaskImportance(task = task, state = state))
                .startWith(Effect.NoEffect)
        }

        /**
         * Emits five effects in a fixed order, one per group, each carrying a copy of that group
         * with the matching item's completion toggled. A null group yields an effect holding null,
         * and the Reducer stores null again. Matching is by id, so a task that appears in several
         * groups is patched in each.
         */
        private fun updateTaskCompletion(
            task: TaskEntity,
            completedTime: String,
            state: State
        ): Observable<Effect> {
            return Observable.fromArray(
                Effect.OverdueTasksShown(
                    tasks = state.overdueTasks?.copy(
                        tasks = state.overdueTasks.tasks.map {
                            if (task.id == it.id) {
                                // Toggles by the item's current value, not by which wish arrived.
                                // For example, an item with completedTime null and the argument
                                // "T" becomes "T", while an item with any completedTime becomes
                                // null whatever the argument.
                                it.copy(
                                    completedTime = if (it.completedTime == null) {
                                        completedTime
                                    } else {
                                        null
                                    }
                                )
                            } else {
                                it
                            }
                        }
                    )
                ),
                Effect.TodayTasksShown(
                    tasks = state.todayTasks?.copy(
                        tasks = state.todayTasks.tasks.map {
                            if (task.id == it.id) {
                                it.copy(
                                    completedTime = if (it.completedTime == null) {
                                        completedTime
                                    } else {
                                        null
                                    }
                                )
                            } else {
                                it
                            }
                        }
                    )
                ),
                Effect.UpcomingTasksShown(
                    tasks = state.upcomingTasks?.copy(
                        tasks = state.upcomingTasks.tasks.map {
                            if (task.id == it.id) {
                                it.copy(
                                    completedTime = if (it.completedTime == null) {
                                        completedTime
                                    } else {
                                        null
                                    }
                                )
                            } else {
                                it
                            }
                        }
                    )
                ),
                Effect.NoDueDateTasksShown(
                    tasks = state.noDueDateTasks?.copy(
                        tasks = state.noDueDateTasks.tasks.map {
                            if (task.id == it.id) {
                                it.copy(
                                    completedTime = if (it.completedTime == null) {
                                        completedTime
                                    } else {
                                        null
                                    }
                                )
                            } else {
                                it
                            }
                        }
                    )
                ),
                Effect.CompletedTasksShown(
                    tasks = state.completedTasks?.copy(
                        tasks = state.completedTasks.tasks.map {
                            if (task.id == it.id) {
                                it.copy(
                                    completedTime = if (it.completedTime == null) {
                                        completedTime
                                    } else {
                                        null
                                    }
                                )
                            } else {
                                it
                            }
                        }
                    )
                )
            )
        }

        /**
         * Uses the same five-effect order as updateTaskCompletion, so its four group effects also
         * queue reloads. CompletedTasksShown only patches completedTasks.
         */
        private fun updateTaskImportance(task: TaskEntity, state: State): Observable<Effect> {
            return Observable.fromArray(
                Effect.OverdueTasksShown(
                    tasks = state.overdueTasks?.copy(
                        tasks = state.overdueTasks.tasks.map {
                            if (task.id == it.id) {
                                // Flips the stored flag instead of applying a requested value:
                                // true becomes false and false becomes true. Which wish arrived
                                // plays no part in this step.
                                it.copy(isImportant = !it.isImportant)
                            } else {
                                it
                            }
                        }
                    )
                ),
                Effect.TodayTasksShown(
                    tasks = state.todayTasks?.copy(
                        tasks = state.todayTasks.tasks.map {
                            if (task.id == it.id) {
                                it.copy(isImportant = !it.isImportant)
                            } else {
                                it
                            }
                        }
                    )
                ),
                Effect.UpcomingTasksShown(
                    tasks = state.upcomingTasks?.copy(
                        tasks = state.upcomingTasks.tasks.map {
                            if (task.id == it.id) {
                                it.copy(isImportant = !it.isImportant)
                            } else {
                                it
                            }
                        }
                    )
                ),
                Effect.NoDueDateTasksShown(
                    tasks = state.noDueDateTasks?.copy(
                        tasks = state.noDueDateTasks.tasks.map {
                            if (task.id == it.id) {
                                it.copy(isImportant = !it.isImportant)
                            } else {
                                it
                            }
                        }
                    )
                ),
                Effect.CompletedTasksShown(
                    tasks = state.completedTasks?.copy(
                        tasks = state.completedTasks.tasks.map {
                            if (task.id == it.id) {
                                it.copy(isImportant = !it.isImportant)
                            } else {
                                it
                            }
                        }
                    )
                )
            )
        }

        /**
         * Used where an action must still emit one effect so the NewsPublisher runs for it, and
         * where a load is skipped.
         */
        private fun noEffect(): Observable<Effect> {
            return Observable.just(Effect.NoEffect)
        }
    }

    // Emits LoadCurrentUser and then LoadTasksFilter once, when the feature starts. The first task
    // load comes from their effects through PostProcessor, not from here.
    object Bootstrapper : () -> Observable<out Wish> {

        override fun invoke(): Observable<Wish> {
            return Observable.fromArray(
                Wish.LoadCurrentUser,
                Wish.LoadTasksFilter
            )
        }
    }

    object Reducer : (State, Effect) -> State {

        /**
         * Every shown-tasks effect clears isLoading, including the per-group patches after a
         * toggle. CurrentUserLoaded, TasksFilterLoaded and FilterUpdated leave isLoading as it
         * was. ErrorOccurred clears isLoading but keeps the previous groups.
         */
        override fun invoke(state: State, effect: Effect): State {
            return when (effect) {
                is Effect.CurrentUserLoaded -> state.copy(
                    currentUser = effect.user
                )
                is Effect.TasksFilterLoaded -> state.copy(
                    filter = effect.filter
                )
                is Effect.TasksShown -> state.copy(
                    overdueTasks = effect.overdueTasks,
                    todayTasks = effect.todayTasks,
                    upcomingTasks = effect.upcomingTasks,
                    noDueDateTasks = effect.noDueDateTasks,
                    isLoading = false
                )
                is Effect.OverdueTasksShown -> state.copy(
                    overdueTasks = effect.tasks,
                    isLoading = false
                )
                is Effect.TodayTasksShown -> state.copy(
                    todayTasks = effect.tasks,
                    isLoading = false
                )
                is Effect.UpcomingTasksShown -> state.copy(
                    upcomingTasks = effect.tasks,
                    isLoading = false
                )
                is Effect.NoDueDateTasksShown -> state.copy(
                    noDueDateTasks = effect.tasks,
                    isLoading = false
                )
                is Effect.CompletedTasksShown -> state.copy(
                    completedTasks = effect.tasks,
                    isLoading = false
                )
                is Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.FilterUpdated -> state.copy(filter = effect.filter)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                is Effect.ClearErrors -> state.copy(error = null)
                // NoEffect is an object, so it is matched by equality without is.
                Effect.NoEffect -> state
            }
        }
    }

    // Only filter loads, filter updates, the four per-group effects and, in the Delegated view, a
    // loaded current user start a reload. TasksShown
    // and CompletedTasksShown are the results of LoadTasks and must stay out of this list, or
    // every load would trigger another one. A completion or importance toggle emits all four group
    // effects, so it queues four LoadTasks.
    object PostProcessor : (Wish, Effect, State) -> Wish? {

        /**
         * CurrentUserLoaded starts a reload only in the Delegated view. There the user's id
         * changes the assignee sent by getTasksObservable, and loadTasks may have skipped a load
         * while waiting for the user. Other views never read the user when querying.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? {
            return when (effect) {
                is Effect.TasksFilterLoaded,
                is Effect.FilterUpdated,
                is Effect.OverdueTasksShown,
                is Effect.TodayTasksShown,
                is Effect.UpcomingTasksShown,
                is Effect.NoDueDateTasksShown ->
                    Wish.LoadTasks
                is Effect.CurrentUserLoaded ->
                    if (state.taskType == TaskType.Delegated) Wish.LoadTasks else null
                else -> null
            }
        }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {

        /**
         * Keys on the wish, not the effect. For ShowTask and ShowAllTasksByGroup the Actor emits
         * one NoEffect, and that effect is what carries these wishes here.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? {
            return when (wish) {
                is Wish.ShowTask -> News.ShowTaskClicked(task = wish.task)
                is Wish.ShowAllTasksByGroup -> {
                    // The return inside the argument exits invoke with null, so no News is sent
                    // while the filter is still null.
                    News.ShowAllTasksByGroupClicked(
                        taskType = state.taskType,
                        groupType = wish.groupType,
                        filter = state.filter ?: return null
                    )
                }
                else -> null
            }
        }
    }

    // No effect in this feature changes page or perPage. Every query therefore uses page 1, each
    // group is limited to 3 items, and the Completed list is limited to 50.
    private companion object {
        @Deprecated("Activate pagination")
        const val DEFAULT_PAGE = 1
        @Deprecated("Activate pagination")
        const val DEFAULT_ITEM_COUNT = 3
        @Deprecated("Activate pagination")
        const val DEFAULT_MAX_ITEM_COUNT = 50
    }
}
