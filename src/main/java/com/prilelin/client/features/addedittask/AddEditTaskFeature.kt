/*
 * Runs the add/edit task screen as an MVICore feature: each Wish goes to the Actor, which turns it
 * into a stream of Effects, the Reducer folds each Effect into an immutable State, and the
 * NewsPublisher turns certain wishes and effects into one-off News for the screen. The
 * Bootstrapper sends one start-up wish, which loads either the task being edited or the current
 * user as the default assignee. Saving checks the name and assignee in the Actor, then calls the
 * create or update use case, and reports success both as a state change and as News. Effects are
 * delivered on the Android main thread.
 */
package com.prilelin.client.features.addedittask

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.datetime.getDueDateFromType
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DueDateType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.TaskEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.domain.usecases.CreateTaskUseCase
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import com.prilelin.client.domain.usecases.UpdateTaskUseCase
import com.prilelin.client.features.addedittask.AddEditTaskFeature.Effect
import com.prilelin.client.features.addedittask.AddEditTaskFeature.Effect.*
import com.prilelin.client.features.addedittask.AddEditTaskFeature.News
import com.prilelin.client.features.addedittask.AddEditTaskFeature.State
import com.prilelin.client.features.addedittask.AddEditTaskFeature.Wish
import com.prilelin.client.features.addedittask.AddEditTaskFeature.Wish.*
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * The initial State is used both as the starting state and, through its screenType, to pick the
 * bootstrap wish; the four use cases go only to the Actor.
 */
class AddEditTaskFeature(
    initialState: State,
    createTaskUseCase: CreateTaskUseCase,
    updateTaskUseCase: UpdateTaskUseCase,
    getActivityUseCase: GetActivityUseCase,
    getCurrentUserUseCase: GetCurrentUserUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState,
    Bootstrapper(initialState.screenType),
    Actor(createTaskUseCase, updateTaskUseCase, getActivityUseCase, getCurrentUserUseCase),
    Reducer,
    NewsPublisher
) {
    /**
     * Everything the screen shows or saves. screenType, activityId and backToDetails come only
     * from the initial state, since no Effect changes them. taskId is filled only by TaskLoaded,
     * and updateTask does nothing while it is null. newDeals is likewise never changed by the
     * Reducer, but it is sent with every save.
     */
    data class State(
        val screenType: ScreenType,
        val activityId: String? = null,
        val taskId: String? = null,
        val name: String? = null,
        val description: String? = null,
        val dueDateType: DueDateType = DueDateType.Today,
        val dueDate: String? = null,
        val assignedTo: UserEntity? = null,
        val relatedContacts: List<RelatedContactEntity> = emptyList(),
        val deals: List<DealEntity> = emptyList(),
        val newDeals: List<NewDealEntity> = emptyList(),
        val tags: List<TagEntity> = emptyList(),
        val isCompleted: Boolean = false,
        val completedTime: String? = null,
        val isImportant: Boolean = false,
        val dueDateTypesVisible: Boolean = false,
        val datePickerVisible: Boolean = false,
        val timePickerVisible: Boolean = false,
        val backToDetails: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    /**
     * Intents from the screen. CloseScreen and the four Show wishes change no state: the Actor
     * answers them with NoEffect, and they matter only through the NewsPublisher.
     */
    sealed class Wish {
        object LoadTask : Wish()
        object LoadCurrentUser : Wish()
        object CloseScreen : Wish()
        object SaveTask : Wish()
        object ShowDueDateTypes : Wish()
        object HideDueDateTypes : Wish()
        object ShowDatePicker : Wish()
        object HideDatePicker : Wish()
        object ShowTimePicker : Wish()
        object HideTimePicker : Wish()
        object ShowUsers : Wish()
        object ShowContacts : Wish()
        object ShowDeals : Wish()
        object ShowTags : Wish()
        /**
         * Toggles completion: the Actor negates the current isCompleted, and completedTime is kept
         * only when the task becomes completed.
         */
        class CompleteTask(val completedTime: String) : Wish()
        class ChangeName(val name: String) : Wish()
        class ChangeDescription(val description: String) : Wish()
        /**
         * The screen sends only the type; the Actor derives the matching due date.
         */
        class ChangeDueDateType(val dueDateType: DueDateType) : Wish()
        class ChangeDueDate(val dueDate: String) : Wish()
        class ChangeAssignedTo(val user: UserEntity) : Wish()
        class ChangeRelatedContacts(val contacts: List<RelatedContactEntity>) : Wish()
        class ChangeDeals(val deals: List<DealEntity>) : Wish()
        class ChangeTags(val tags: List<TagEntity>) : Wish()
    }

    /**
     * Results that the Actor emits and the Reducer applies. NoEffect leaves the state untouched,
     * but it still gives the NewsPublisher a call for the wish that produced it.
     */
    sealed class Effect {
        object DueDateTypesShown : Effect()
        object DueDateTypesHidden : Effect()
        object DatePickerShown : Effect()
        object DatePickerHidden : Effect()
        object TimePickerShown : Effect()
        object TimePickerHidden : Effect()
        object LoadingStarted : Effect()
        object LoadingFinished : Effect()
        class TaskLoaded(val task: TaskEntity) : Effect()
        class CurrentUserLoaded(val user: UserEntity) : Effect()
        class TaskSaved(val task: TaskEntity) : Effect()
        class CompleteChanged(val isCompleted: Boolean, val completedTime: String?) : Effect()
        class NameChanged(val name: String) : Effect()
        class DescriptionChanged(val description: String) : Effect()
        class DueDateTypeChanged(val dueDateType: DueDateType, val dueDate: String?) : Effect()
        class DueDateChanged(val dueDate: String) : Effect()
        class AssignedToChanged(val user: UserEntity) : Effect()
        class RelatedContactsChanged(val contacts: List<RelatedContactEntity>) : Effect()
        class DealsChanged(val deals: List<DealEntity>) : Effect()
        class TagsChanged(val tags: List<TagEntity>) : Effect()
        /**
         * Holds the failure for the screen. Apart from the onError path, createTask and updateTask
         * emit it with a ValidationError when the form is invalid.
         */
        class ErrorOccurred(val error: Throwable) : Effect()
        /**
         * Clears only State.error. After a validation failure it arrives 3 seconds after
         * ErrorOccurred.
         */
        object ClearErrors : Effect()
        object NoEffect : Effect()
    }

    /**
     * One-off events for the screen to act on, such as navigation or opening a chooser with the
     * current selection.
     */
    sealed class News {
        class TaskSaved(val task: TaskEntity, val screenType: ScreenType) : News()
        object CloseScreenClicked : News()
        class NavigateBackClicked(val activityId: String) : News()
        class ChooseUsersClicked(val users: List<UserEntity>) : News()
        class ChooseContactsClicked(val contacts: List<RelatedContactEntity>) : News()
        class ChooseDealsClicked(val deals: List<DealEntity>) : News()
        class ChooseTagsClicked(val tags: List<TagEntity>) : News()
    }

    /**
     * Emits exactly one wish at start: LoadTask on the Edit screen, and LoadCurrentUser for any
     * other screen type.
     */
    class Bootstrapper(private val screenType: ScreenType) : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> {
            return if (screenType == ScreenType.Edit) Observable.just(LoadTask) else Observable.just(LoadCurrentUser)
        }
    }

    /**
     * Maps each Wish plus the current State to a stream of Effects, and calls the use cases only
     * for loading and saving.
     */
    class Actor(
        private val createTaskUseCase: CreateTaskUseCase,
        private val updateTaskUseCase: UpdateTaskUseCase,
        private val getActivityUseCase: GetActivityUseCase,
        private val getCurrentUserUseCase: GetCurrentUserUseCase
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Every branch returns an Observable, and the shared tail applies to all of them: failures
         * are passed to onError together with ClearErrors and a mapping to ErrorOccurred, and
         * emissions are moved to the main thread. LoadTask without an activityId yields only
         * NoEffect.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                is LoadTask -> if (state.activityId != null) loadTask(state.activityId) else noEffect()
                is LoadCurrentUser -> loadCurrentUser()
                is CloseScreen -> noEffect()
                is SaveTask -> saveTask(state)
                is ShowDueDateTypes -> showDueDateTypes()
                is HideDueDateTypes -> hideDueDateTypes()
                is ShowDatePicker -> showDatePicker()
                is HideDatePicker -> hideDatePicker()
                is ShowTimePicker -> showTimePicker()
                is HideTimePicker -> hideTimePicker()
                is ShowUsers -> noEffect()
                is ShowContacts -> noEffect()
                is ShowDeals -> noEffect()
                is ShowTags -> noEffect()
                is CompleteTask -> completeTask(!state.isCompleted, wish.completedTime)
                is ChangeName -> changeName(wish.name)
                is ChangeDescription -> changeDescription(wish.description)
                is ChangeDueDateType -> changeDueDateType(wish.dueDateType)
                is ChangeDueDate -> changeDueDate(wish.dueDate)
                is ChangeAssignedTo -> changeAssignedTo(wish.user)
                is ChangeRelatedContacts -> changeRelatedContacts(wish.contacts)
                is ChangeDeals -> changeDeals(wish.deals)
                is ChangeTags -> changeTags(wish.tags)
            }.onError(
                clearErrorEffect = ClearErrors,
                errorEffect = { error -> ErrorOccurred(error) }
            ).observeOn(AndroidSchedulers.mainThread())

        /**
         * LoadingStarted is emitted before the request. The result is held back by 300 ms. An
         * activity with no task in its details maps to LoadingFinished, which only ends loading.
         */
        private fun loadTask(activityId: String) =
            getActivityUseCase(activityId).toObservable()
                .delay(300, TimeUnit.MILLISECONDS)
                .map { activity -> activity.details.task?.let { TaskLoaded(it) } ?: LoadingFinished }
                .startWith(LoadingStarted)

        /**
         * Emits NoEffect first, which the Reducer ignores, then CurrentUserLoaded, which fills
         * assignedTo so that a new task has a default assignee.
         */
        private fun loadCurrentUser() =
            getCurrentUserUseCase()
                .map { CurrentUserLoaded(it) as Effect }
                .startWith(NoEffect)

        /**
         * Add creates the task. Every other screen type goes through update, which needs a taskId
         * from TaskLoaded.
         */
        private fun saveTask(state: State) =
            if (state.screenType == ScreenType.Add) createTask(state) else updateTask(state)

        /**
         * A valid save emits LoadingStarted to set isLoading, then TaskSaved, which clears
         * isLoading and also reaches the NewsPublisher.
         */
        private fun createTask(state: State) =
            when {
                // The form is valid only with a name that is non-blank after trimming and with an
                // assignee. For example, the name "  Call  " with an assignee sends the subject
                // "Call", while the name "   " fails. On failure no request is made: ErrorOccurred
                // with a ValidationError is emitted at once, and ClearErrors follows 3 seconds
                // later, so the error leaves the state by itself.
                !state.name.isNullOrEmpty() && !state.name.trim().isNullOrEmpty() &&
                        state.assignedTo != null -> {
                    // An empty description is sent as null notes, so a cleared field is not stored
                    // as an empty string.
                    createTaskUseCase(
                        subject = state.name.trim(),
                        notes = state.description.takeIf { !it.isNullOrEmpty() },
                        isImportant = state.isImportant,
                        completed = state.isCompleted,
                        completedTime = state.completedTime,
                        dueDate = state.dueDate,
                        assignedTo = state.assignedTo,
                        contacts = state.relatedContacts,
                        deals = state.deals,
                        newDeals = state.newDeals,
                        tags = state.tags
                    )
                        .toObservable()
                        .map { TaskSaved(it) as Effect }
                        .startWith(LoadingStarted)
                }
                else ->
                    Observable.timer(3L, TimeUnit.SECONDS).map { ClearErrors as Effect }
                        .startWith(ErrorOccurred(ValidationError()))
            }

        /**
         * Uses the same validation and error timing as createTask. A valid form with a null taskId
         * emits only NoEffect, so nothing is saved and no error is shown.
         */
        private fun updateTask(state: State) =
            when {
                // As in create, a name that is blank after trimming fails, and the trimmed name
                // is sent.
                !state.name.isNullOrEmpty() && !state.name.trim().isNullOrEmpty() &&
                        state.assignedTo != null ->
                    if (state.taskId != null) {
                        // The fields match createTask, except that taskId names the task to
                        // change.
                        updateTaskUseCase(
                            taskId = state.taskId,
                            subject = state.name.trim(),
                            notes = state.description.takeIf { !it.isNullOrEmpty() },
                            isImportant = state.isImportant,
                            completed = state.isCompleted,
                            completedTime = state.completedTime,
                            contacts = state.relatedContacts,
                            deals = state.deals,
                            newDeals = state.newDeals,
                            tags = state.tags,
                            dueDate = state.dueDate,
                            assignedTo = state.assignedTo
                        )
                            .toObservable()
                            .map { TaskSaved(it) as Effect }
                            .startWith(LoadingStarted)
                    } else noEffect()
                else ->
                    Observable.timer(3L, TimeUnit.SECONDS).map { ClearErrors as Effect }
                        .startWith(ErrorOccurred(ValidationError()))
            }

        /**
         * Each show/hide helper from here to hideTimePicker emits one Effect that flips a
         * visibility flag in the Reducer.
         */
        private fun showDueDateTypes() =
            Observable.just(DueDateTypesShown as Effect)

        private fun hideDueDateTypes() =
            Observable.just(DueDateTypesHidden as Effect)

        private fun showDatePicker() =
            Observable.just(DatePickerShown as Effect)

        private fun hideDatePicker() =
            Observable.just(DatePickerHidden as Effect)

        private fun showTimePicker() =
            Observable.just(TimePickerShown as Effect)

        private fun hideTimePicker() =
            Observable.just(TimePickerHidden as Effect)

        /**
         * Example: from isCompleted false with time T the result is CompleteChanged(true, T); from
         * true the result is CompleteChanged(false, null), whatever time the wish carried.
         */
        private fun completeTask(isCompleted: Boolean, completedTime: String?) =
            Observable.just(CompleteChanged(isCompleted, if (isCompleted) completedTime else null) as Effect)

        private fun changeName(name: String) =
            Observable.just(NameChanged(name) as Effect)

        private fun changeDescription(description: String) =
            Observable.just(DescriptionChanged(description) as Effect)

        /**
         * The date that getDueDateFromType derives from the chosen type travels in the same
         * Effect, so the type and the date change together in one reduction.
         */
        private fun changeDueDateType(dueDateType: DueDateType) =
            Observable.just(DueDateTypeChanged(dueDateType, getDueDateFromType(dueDateType)) as Effect)

        private fun changeDueDate(dueDate: String) =
            Observable.just(DueDateChanged(dueDate) as Effect)

        private fun changeAssignedTo(user: UserEntity) =
            Observable.just(AssignedToChanged(user) as Effect)

        private fun changeRelatedContacts(contacts: List<RelatedContactEntity>) =
            Observable.just(RelatedContactsChanged(contacts) as Effect)

        private fun changeDeals(deals: List<DealEntity>) =
            Observable.just(DealsChanged(deals) as Effect)

        private fun changeTags(tags: List<TagEntity>) =
            Observable.just(TagsChanged(tags) as Effect)

        /**
         * Used where a wish needs no state change. The single NoEffect still lets the
         * NewsPublisher run for that wish.
         */
        private fun noEffect() =
            Observable.just(NoEffect as Effect)
    }

    /**
     * Pure state transitions. Only TaskLoaded, TaskSaved, LoadingFinished and ErrorOccurred set
     * isLoading back to false.
     */
    object Reducer : (State, Effect) -> State {
        /**
         * TaskLoaded copies the task's fields and always sets the due date type to
         * SpecificDateTime, whatever type was chosen before. DueDateTypeChanged closes the type
         * list, and DueDateChanged closes both pickers, so picking a value ends the choice.
         * ClearErrors removes only the error and leaves isLoading as it is.
         */
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                is DueDateTypesShown -> state.copy(dueDateTypesVisible = true)
                is DueDateTypesHidden -> state.copy(dueDateTypesVisible = false)
                is DatePickerShown -> state.copy(datePickerVisible = true)
                is DatePickerHidden -> state.copy(datePickerVisible = false)
                is TimePickerShown -> state.copy(timePickerVisible = true)
                is TimePickerHidden -> state.copy(timePickerVisible = false)
                is LoadingStarted -> state.copy(isLoading = true)
                is LoadingFinished -> state.copy(isLoading = false)
                is CurrentUserLoaded -> state.copy(assignedTo = effect.user)
                is TaskLoaded ->
                    state.copy(
                        taskId = effect.task.id,
                        name = effect.task.subject,
                        description = effect.task.notes,
                        dueDateType = DueDateType.SpecificDateTime,
                        dueDate = effect.task.dueDate,
                        assignedTo = effect.task.assignedTo,
                        relatedContacts = effect.task.related.contacts,
                        deals = effect.task.related.deals,
                        tags = effect.task.tags,
                        isCompleted = effect.task.completed,
                        completedTime = effect.task.completedTime,
                        isImportant = effect.task.isImportant,
                        isLoading = false
                    )
                is NameChanged -> state.copy(name = effect.name)
                is CompleteChanged -> state.copy(isCompleted = effect.isCompleted, completedTime = effect.completedTime)
                is DescriptionChanged -> state.copy(description = effect.description)
                is DueDateTypeChanged -> state.copy(dueDateType = effect.dueDateType, dueDate = effect.dueDate, dueDateTypesVisible = false)
                is DueDateChanged -> state.copy(dueDate = effect.dueDate, datePickerVisible = false, timePickerVisible = false)
                is AssignedToChanged -> state.copy(assignedTo = effect.user)
                is RelatedContactsChanged -> state.copy(relatedContacts = effect.contacts)
                is DealsChanged -> state.copy(deals = effect.deals)
                is TagsChanged -> state.copy(tags = effect.tags)
                is TaskSaved -> state.copy(isLoading = false)
                is ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                is ClearErrors -> state.copy(error = null)
                is NoEffect -> state
            }
    }

    /**
     * Turns a wish, the effect it produced and the resulting state into at most one News.
     */
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State) =
            when {
                // This case is checked first, so a saved task always yields News.TaskSaved;
                // screenType tells the receiver whether the save was an add or an edit.
                effect is TaskSaved -> News.TaskSaved(effect.task, state.screenType)
                // Goes back to the activity's details only when backToDetails is set and an
                // activityId exists; otherwise it asks for a plain close.
                wish is CloseScreen ->
                    if (state.backToDetails && state.activityId != null)
                        News.NavigateBackClicked(state.activityId)
                    else News.CloseScreenClicked
                // The chooser gets the current assignee as a one-element list, or an empty list
                // when none is set. The chooser news that follow pass the current selections as
                // they stand in the state.
                wish is ShowUsers -> News.ChooseUsersClicked(if (state.assignedTo == null) emptyList() else listOf(state.assignedTo))
                wish is ShowContacts -> News.ChooseContactsClicked(state.relatedContacts)
                wish is ShowDeals -> News.ChooseDealsClicked(state.deals)
                wish is ShowTags -> News.ChooseTagsClicked(state.tags)
                else -> null
            }
    }
}
