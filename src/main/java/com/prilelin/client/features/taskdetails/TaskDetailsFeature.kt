/*
 * Drives the task details screen as an MVICore feature. Wishes pass unchanged as actions, and the
 * Actor turns each one, with the current State, into effects from the task, comment and user use
 * cases. The Reducer folds those effects into State, and NewsPublisher derives one-off news that
 * the bindings forward to other screens and to navigation. The Bootstrapper loads the task and the
 * current user at start, and PostProcessor closes the options sheet after edit or delete. State
 * keeps two ids: taskId, the activity id used to load, and task.id, used by the completion,
 * importance and comment calls.
 */
package com.prilelin.client.features.taskdetails

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.platform.createComment
import com.prilelin.client.common.platform.deleteComment
import com.prilelin.client.common.platform.deleteDetails
import com.prilelin.client.common.platform.loadCurrentUser
import com.prilelin.client.common.platform.loadDetails
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.TaskEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.usecases.CreateTaskCommentUseCase
import com.prilelin.client.domain.usecases.DeleteActivityUseCase
import com.prilelin.client.domain.usecases.DeleteTaskCommentUseCase
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import com.prilelin.client.domain.usecases.UpdateTaskCompletionUseCase
import com.prilelin.client.domain.usecases.UpdateTaskImportanceUseCase
import com.prilelin.client.domain.usecases.UpdateTaskUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Details of one task: loads it by its activity id, completes and stars it, deletes it and keeps
 * its comments.
 */
class TaskDetailsFeature(
    state: State,
    updateTaskUseCase: UpdateTaskUseCase,
    getActivityUseCase: GetActivityUseCase,
    createTaskCommentUseCase: CreateTaskCommentUseCase,
    deleteTaskCommentUseCase: DeleteTaskCommentUseCase,
    getCurrentUserUseCase: GetCurrentUserUseCase,
    deleteActivityUseCase: DeleteActivityUseCase,
    updateTaskCompletionUseCase: UpdateTaskCompletionUseCase,
    updateTaskImportanceUseCase: UpdateTaskImportanceUseCase
) : BaseFeature<TaskDetailsFeature.Wish,
        TaskDetailsFeature.Wish,
        TaskDetailsFeature.Effect,
        TaskDetailsFeature.State,
        TaskDetailsFeature.News>(
    initialState = state,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getActivityUseCase,
        createTaskCommentUseCase,
        deleteTaskCommentUseCase,
        getCurrentUserUseCase,
        deleteActivityUseCase,
        updateTaskCompletionUseCase,
        updateTaskImportanceUseCase
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    /**
     * taskId is the activity id the screen was opened with; task holds the loaded task, whose own
     * id the task endpoints take.
     */
    data class State(
        val taskId: String,
        val task: TaskEntity? = null,
        val name: String? = null,
        val description: String? = null,
        val dueDate: String? = null,
        val assignedTo: UserEntity? = null,
        val relatedContacts: List<RelatedContactEntity> = emptyList(),
        val deals: List<DealEntity> = emptyList(),
        val newDeals: List<NewDealEntity> = emptyList(),
        val tags: List<TagEntity> = emptyList(),
        val isCompleted: Boolean = false,
        val completedTime: String? = null,
        val isImportant: Boolean = false,
        val comments: List<CommentEntity> = emptyList(),
        val commentDraft: String? = null,
        val selectedComment: CommentEntity? = null,
        val currentUser: UserEntity? = null,
        val optionsMenuVisible: Boolean = false,
        val commentOptionsMenuVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    // Wishes come from the view's UiEvents, from shared events (UpdateTask, LoadTask) and from the
    // Bootstrapper.
    sealed class Wish {
        object LoadTask : Wish()
        object LoadCurrentUser : Wish()
        class UpdateTask(val task: TaskEntity) : Wish()
        object CloseScreen : Wish()
        object EditTask : Wish()
        object DeleteTask : Wish()
        object ShowOptionsMenu : Wish()
        object HideOptionsMenu : Wish()
        class CompleteTask(val completedTime: String) : Wish()
        object MarkTaskAsImportant : Wish()
        class ShowCommentOptionsMenu(val comment: CommentEntity) : Wish()
        object HideCommentOptionsMenu : Wish()
        object EditComment : Wish()
        object DeleteComment : Wish()
        class ChangeCommentDraft(val commentText: String) : Wish()
        class CreateComment(val commentText: String) : Wish()
        class ShowContact(val contactId: String) : Wish()
        class ShowDeal(val activityId: String) : Wish()
        class ShowNewDeal(val activityId: String) : Wish()
    }

    // Effects are the only inputs to Reducer; several carry the new value, such as
    // CompletionChanged, whose null means not completed.
    sealed class Effect {
        object LoadingStarted : Effect()
        class TaskLoaded(val task: TaskEntity) : Effect()
        class TaskSaved(val task: TaskEntity) : Effect()
        object TaskDeleted : Effect()
        class CurrentUserLoaded(val user: UserEntity) : Effect()
        class CompletionChanged(val completedTime: String?) : Effect()
        class ImportanceChanged(val isImportant: Boolean) : Effect()
        object OptionsMenuShown : Effect()
        object OptionsMenuHidden : Effect()
        class CommentOptionsMenuShown(val comment: CommentEntity) : Effect()
        object CommentOptionsMenuHidden : Effect()
        class CommentDraftChanged(val commentText: String) : Effect()
        class CommentCreated(val comment: CommentEntity) : Effect()
        class CommentDeleted(val comment: CommentEntity) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        object NoEffect : Effect()
    }

    // One-off results for the bindings, not kept in State.
    sealed class News {
        class TaskLoaded(val task: TaskEntity) : News()
        class TaskSaved(val task: TaskEntity) : News()
        object TaskDeleted : News()
        object BackClicked : News()
        class EditClicked(val activityId: String) : News()
        class ShowContactClicked(val contactId: String) : News()
        class ShowDealClicked(val activityId: String) : News()
        class ShowNewDealClicked(val activityId: String) : News()
    }

    object Bootstrapper : () -> Observable<Wish> {
        /**
         * LoadTask reaches the Actor before LoadCurrentUser.
         */
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadTask, Wish.LoadCurrentUser)
    }

    class Actor(
        private val getActivityUseCase: GetActivityUseCase,
        private val createTaskCommentUseCase: CreateTaskCommentUseCase,
        private val deleteTaskCommentUseCase: DeleteTaskCommentUseCase,
        private val getCurrentUserUseCase: GetCurrentUserUseCase,
        private val deleteActivityUseCase: DeleteActivityUseCase,
        private val updateTaskCompletionUseCase: UpdateTaskCompletionUseCase,
        private val updateTaskImportanceUseCase: UpdateTaskImportanceUseCase
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Every branch's effects pass through onError, which is given ClearErrors and a mapper to
         * ErrorOccurred, and are delivered on the Android main thread.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                // Loads by taskId, the activity id, and not by task.id.
                Wish.LoadTask -> loadTask(state.taskId)
                // loadCurrentUser is given NoEffect and the CurrentUserLoaded constructor.
                Wish.LoadCurrentUser -> getCurrentUserUseCase.loadCurrentUser(Effect.NoEffect, Effect::CurrentUserLoaded)
                is Wish.UpdateTask -> Observable.just<Effect>(Effect.TaskSaved(wish.task))
                // Falls back to taskId when no task is loaded yet; deleteDetails is given
                // LoadingStarted and TaskDeleted as its effects.
                Wish.DeleteTask -> deleteActivityUseCase.deleteDetails(
                    state.task?.id ?: state.taskId, ActivityType.Task, Effect.LoadingStarted, Effect.TaskDeleted
                )
                Wish.ShowOptionsMenu -> Observable.just<Effect>(Effect.OptionsMenuShown)
                Wish.HideOptionsMenu -> Observable.just<Effect>(Effect.OptionsMenuHidden)
                is Wish.CompleteTask -> state.task?.let { task ->
                    // Completing a completed task takes the completion back.
                    val completedTime = if (state.isCompleted) null else wish.completedTime
                    // CompletionChanged is emitted only after the update completes. For example,
                    // isCompleted = true with wish time t sends null, and Reducer then sets
                    // isCompleted to false. With no task loaded, the wish gives NoEffect.
                    updateTaskCompletionUseCase(task.id, completedTime)
                        .andThen(Observable.just<Effect>(Effect.CompletionChanged(completedTime)))
                } ?: noEffect()
                // Sends the negation of the current flag: isImportant = false sends true and emits
                // ImportanceChanged(true) once the call completes; with no loaded task the wish
                // gives NoEffect.
                Wish.MarkTaskAsImportant -> state.task?.let { task ->
                    updateTaskImportanceUseCase(task.id, !state.isImportant)
                        .andThen(Observable.just<Effect>(Effect.ImportanceChanged(!state.isImportant)))
                } ?: noEffect()
                is Wish.ShowCommentOptionsMenu -> Observable.just<Effect>(Effect.CommentOptionsMenuShown(wish.comment))
                Wish.HideCommentOptionsMenu -> Observable.just<Effect>(Effect.CommentOptionsMenuHidden)
                // Editing a comment only closes its sheet here; selectedComment stays set.
                Wish.EditComment -> Observable.just<Effect>(Effect.CommentOptionsMenuHidden)
                // Given the task id, which is null until a task loads, the selected comment, the
                // hide effect and the deleted effect's constructor.
                Wish.DeleteComment -> deleteComment(
                    state.task?.id, state.selectedComment, Effect.CommentOptionsMenuHidden,
                    deleteTaskCommentUseCase::invoke, Effect::CommentDeleted
                )
                is Wish.ChangeCommentDraft -> Observable.just<Effect>(Effect.CommentDraftChanged(wish.commentText))
                is Wish.CreateComment -> createComment(
                    state.task?.id, wish.commentText, Effect.NoEffect,
                    createTaskCommentUseCase::invoke, Effect::CommentCreated
                )
                // These change no state; they reach NewsPublisher through NoEffect.
                Wish.CloseScreen,
                Wish.EditTask,
                is Wish.ShowContact,
                is Wish.ShowDeal,
                is Wish.ShowNewDeal -> noEffect()
            }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * An activity whose details hold no task yields NoEffect, leaving State untouched;
         * loadDetails is given LoadingStarted and the ErrorOccurred constructor.
         */
        private fun loadTask(activityId: String): Observable<Effect> =
            getActivityUseCase(activityId)
                .map<Effect> { activity ->
                    activity.details.task?.let { Effect.TaskLoaded(it) } ?: Effect.NoEffect
                }
                .loadDetails(Effect.LoadingStarted, Effect::ErrorOccurred)

        /**
         * Shared by wishes that need no state change and by task-dependent wishes when no task is
         * loaded.
         */
        private fun noEffect(): Observable<Effect> = Observable.just<Effect>(Effect.NoEffect)
    }

    /**
     * Edit and delete close the options sheet.
     */
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        /**
         * MVICore hands this function the state after the effect was reduced, so takeIf sees the
         * current flag. After DeleteTask with the sheet open, the first effect yields
         * HideOptionsMenu and its OptionsMenuHidden clears the flag; later effects of the same
         * delete that see the cleared flag give null.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? =
            when (wish) {
                Wish.EditTask,
                Wish.DeleteTask -> Wish.HideOptionsMenu.takeIf { state.optionsMenuVisible }
                else -> null
            }
    }

    object Reducer : (State, Effect) -> State {
        /**
         * TaskLoaded clears both loading and any error, while TaskSaved only ends loading and
         * keeps an earlier error. A created comment is appended at the end and resets the draft to
         * an empty string, and a deleted one removes every comment with its commentId.
         */
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.TaskLoaded -> state.withTask(effect.task).copy(isLoading = false, error = null)
                is Effect.TaskSaved -> state.withTask(effect.task).copy(isLoading = false)
                // The task stays in State after a delete; the TaskDeleted news closes the screen
                // instead.
                Effect.TaskDeleted -> state.copy(isLoading = false)
                is Effect.CurrentUserLoaded -> state.copy(currentUser = effect.user)
                is Effect.CompletionChanged -> state.copy(
                    isCompleted = effect.completedTime != null,
                    completedTime = effect.completedTime
                )
                is Effect.ImportanceChanged -> state.copy(isImportant = effect.isImportant)
                Effect.OptionsMenuShown -> state.copy(optionsMenuVisible = true)
                Effect.OptionsMenuHidden -> state.copy(optionsMenuVisible = false)
                is Effect.CommentOptionsMenuShown -> state.copy(
                    commentOptionsMenuVisible = true,
                    selectedComment = effect.comment
                )
                // Hiding keeps selectedComment, which DeleteComment reads; only CommentDeleted
                // clears it.
                Effect.CommentOptionsMenuHidden -> state.copy(commentOptionsMenuVisible = false)
                is Effect.CommentDraftChanged -> state.copy(commentDraft = effect.commentText)
                is Effect.CommentCreated -> state.copy(
                    comments = state.comments + effect.comment,
                    commentDraft = ""
                )
                is Effect.CommentDeleted -> state.copy(
                    comments = state.comments.filter { it.commentId != effect.comment.commentId },
                    selectedComment = null
                )
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                // Leaves isLoading as it is; only ErrorOccurred also ends loading.
                Effect.ClearErrors -> state.copy(error = null)
                Effect.NoEffect -> state
            }

        /**
         * Copies the task's fields into the flat State fields the view reads. Later completion and
         * importance changes update only those flat fields and not task itself, so NewsPublisher
         * rebuilds the task with copy.
         */
        private fun State.withTask(task: TaskEntity) = copy(
            task = task,
            name = task.subject,
            description = task.notes,
            dueDate = task.dueDate,
            assignedTo = task.assignedTo,
            relatedContacts = task.related.contacts,
            deals = task.related.deals,
            newDeals = task.related.newDeals,
            tags = task.tags,
            isCompleted = task.completed,
            completedTime = task.completedTime,
            isImportant = task.isImportant,
            comments = task.comments
        )
    }

    // Branches are tried in order and the first match wins: effect-based news come before
    // wish-based ones, so a TaskLoaded effect under any wish gives TaskLoaded news. The state here
    // is already reduced. For example, with isImportant false, ImportanceChanged(true) has set
    // state.isImportant to true, so the published task has isImportant = true. With no loaded
    // task, completion and importance effects give no news.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                effect is Effect.TaskLoaded -> News.TaskLoaded(effect.task)
                effect is Effect.TaskSaved -> News.TaskSaved(effect.task)
                effect is Effect.TaskDeleted -> News.TaskDeleted
                // A completion or star change updates the lists that opened this screen.
                (effect is Effect.CompletionChanged || effect is Effect.ImportanceChanged) && state.task != null ->
                    News.TaskSaved(
                        state.task.copy(
                            completed = state.isCompleted,
                            completedTime = state.completedTime,
                            isImportant = state.isImportant
                        )
                    )
                // Any effect produced under CloseScreen gives BackClicked, with no check of the
                // effect type.
                wish == Wish.CloseScreen -> News.BackClicked
                // Only the NoEffect result of EditTask gives news, carrying taskId, the activity
                // id; other effects under EditTask give null.
                wish == Wish.EditTask && effect is Effect.NoEffect -> News.EditClicked(state.taskId)
                wish is Wish.ShowContact -> News.ShowContactClicked(wish.contactId)
                wish is Wish.ShowDeal -> News.ShowDealClicked(wish.activityId)
                wish is Wish.ShowNewDeal -> News.ShowNewDealClicked(wish.activityId)
                else -> null
            }
    }
}
