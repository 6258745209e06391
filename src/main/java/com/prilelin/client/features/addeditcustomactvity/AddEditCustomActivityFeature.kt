/*
 * Drives the add and edit form for a custom activity as an MVICore feature. Wishes from the view
 * and the Bootstrapper go to the Actor, which turns each one into a stream of effects. The Reducer
 * folds those effects into an immutable State, and the NewsPublisher turns some wish and effect
 * pairs into one-off News for navigation and pickers. The Bootstrapper picks the startup wishes
 * from the screen type: an edit screen loads the stored activity, while an add screen loads the
 * current user as the default assignee. Saving first checks the name, assignee and type, and a
 * failed check shows a validation error that clears itself after three seconds.
 */
package com.prilelin.client.features.addeditcustomactvity

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.datetime.getDueDateFromType
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DueDateType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.domain.usecases.CreateCustomActivityUseCase
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import com.prilelin.client.domain.usecases.GetCustomActivityTypesUseCase
import com.prilelin.client.domain.usecases.UpdateCustomActivityUseCase
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Effect
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Effect.*
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.News
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.State
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish
import com.prilelin.client.features.addeditcustomactvity.AddEditCustomActivityFeature.Wish.*
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import kotlinx.fromHtml

/**
 * The constructor reads initialState.screenType once for the Bootstrapper, so changing screenType
 * in State later does not change which startup wishes run.
 */
class AddEditCustomActivityFeature(
    initialState: State,
    createCustomActivityUseCase: CreateCustomActivityUseCase,
    updateCustomActivityUseCase: UpdateCustomActivityUseCase,
    getActivityUseCase: GetActivityUseCase,
    getActivityTypesUseCase: GetCustomActivityTypesUseCase,
    getCurrentUserUseCase: GetCurrentUserUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState,
    Bootstrapper(initialState.screenType),
    Actor(
        createCustomActivityUseCase,
        updateCustomActivityUseCase,
        getActivityUseCase,
        getActivityTypesUseCase,
        getCurrentUserUseCase
    ),
    Reducer,
    NewsPublisher
) {

    /**
     * Wishes come from the view and the Bootstrapper; the Show wishes for users, contacts, deals
     * and tags change no state and only make the NewsPublisher emit a picker request.
     */
    sealed class Wish {
        object LoadActivity : Wish()
        object LoadCurrentUser : Wish()
        object LoadActivityTypes : Wish()
        object SaveActivity : Wish()
        object CloseScreen : Wish()

        object ShowCustomTypes : Wish()
        object HideCustomTypes : Wish()
        object ShowDueDateTypes : Wish()
        object HideDueDateTypes : Wish()
        object ShowDatePicker : Wish()
        object HideDatePicker : Wish()
        object ShowTimePicker : Wish()
        object HideTimePicker : Wish()
        object ShowUsers: Wish()
        object ShowContacts: Wish()
        object ShowDeals: Wish()
        object ShowTags: Wish()

        /**
         * Each call toggles completion, because the Actor negates the current isCompleted, so
         * completedTime is kept only when the activity becomes completed.
         */
        class CompleteActivity(val completedTime: String) : Wish()
        class ChangeName(val name: String) : Wish()
        class ChangeActivityType(val type: ActivityTypeEntity) : Wish()
        class ChangeDescription(val description: String) : Wish()
        class ChangeDueDateType(val dueDateType: DueDateType) : Wish()
        class ChangeDueDate(val dueDate: String) : Wish()
        class ChangeAssignedTo(val user: UserEntity) : Wish()
        class ChangeRelatedContacts(val contacts: List<RelatedContactEntity>) : Wish()
        class ChangeDeals(val deals: List<DealEntity>) : Wish()
        class ChangeTags(val tags: List<TagEntity>) : Wish()
    }

    /**
     * Emits its two wishes in order at start; every screen type other than Edit takes the add path
     * and loads the current user instead of a stored activity.
     */
    class Bootstrapper(private val screenType: ScreenType) : () -> Observable<out Wish> {

        override fun invoke(): Observable<Wish> {
            return if (screenType == ScreenType.Edit) {
                Observable.fromArray(Wish.LoadActivity, Wish.LoadActivityTypes)
            } else Observable.fromArray(Wish.LoadCurrentUser, Wish.LoadActivityTypes)
        }
    }

    /**
     * Turns each wish, together with the current state, into effects; it reads state but never
     * changes it, leaving that to the Reducer.
     */
    class Actor(
        private val createCustomActivityUseCase: CreateCustomActivityUseCase,
        private val updateCustomActivityUseCase: UpdateCustomActivityUseCase,
        private val getActivityUseCase: GetActivityUseCase,
        private val getActivityTypesUseCase: GetCustomActivityTypesUseCase,
        private val getCurrentUserUseCase: GetCurrentUserUseCase
    ) : (State, Wish) -> Observable<out Effect> {

        @Suppress("IMPLICIT_CAST_TO_ANY")
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            // Every wish maps to exactly one effect stream; wishes with nothing to change still
            // emit NoEffect so that the NewsPublisher, which runs per effect, gets a chance to
            // react to them.
            val effect = when (wish) {
                // Without an activityId there is nothing to fetch, so an edit screen started
                // without one keeps its initial state.
                LoadActivity -> if (state.activityId != null) {
                    loadActivity(state.activityId)
                } else {
                    noEffect()
                }
                LoadActivityTypes -> loadActivityTypes(state)
                LoadCurrentUser -> loadCurrentUser()
                // CloseScreen changes nothing here; the NoEffect it emits lets the NewsPublisher
                // send the close or navigate-back news.
                CloseScreen -> noEffect()
                SaveActivity -> saveActivity(state)

                ShowCustomTypes -> showActivityTypes(state.screenType)
                HideCustomTypes -> hideActivityTypes()
                ShowDueDateTypes -> showDueDateTypes()
                HideDueDateTypes -> hideDueDateTypes()
                ShowDatePicker -> showDatePicker()
                HideDatePicker -> hideDatePicker()
                ShowTimePicker -> showTimePicker()
                HideTimePicker -> hideTimePicker()
                // These four emit NoEffect so that the NewsPublisher can send the matching picker
                // news with the current selection.
                ShowUsers -> noEffect()
                ShowContacts -> noEffect()
                ShowDeals -> noEffect()
                ShowTags -> noEffect()

                is CompleteActivity -> completeActivity(!state.isCompleted, wish.completedTime)
                is ChangeName -> changeName(wish.name)
                is ChangeActivityType -> changeCustomType(wish.type)
                is ChangeDescription -> changeDescription(wish.description)
                is ChangeDueDateType -> changeDueDateType(wish.dueDateType)
                is ChangeDueDate -> changeDueDate(wish.dueDate)
                is ChangeAssignedTo -> changeAssignedTo(wish.user)
                is ChangeRelatedContacts -> changeRelatedContacts(wish.contacts)
                is ChangeDeals -> changeDeals(wish.deals)
                is ChangeTags -> changeTags(wish.tags)
            }
            // Errors from any of these streams go through the onError helper as ErrorOccurred, and
            // the Reducer stores the error and clears isLoading; results are then observed on the
            // Android main thread before they reach the Reducer.
            return effect
                .onError(
                    clearErrorEffect = ClearErrors,
                    errorEffect = { error ->
                        ErrorOccurred(error)
                    })
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Emits LoadingStarted first so isLoading is set during the fetch, then ActivityLoaded 300
         * ms after the use case result arrives; that effect fills the form and resets isLoading.
         */
        private fun loadActivity(activityId: String): Observable<Effect> {
            return getActivityUseCase.invoke(activityId)
                .toObservable()
                .delay(300, TimeUnit.MILLISECONDS)
                .map<Effect> { ActivityLoaded(it) }
                .startWith(LoadingStarted)
        }

        /**
         * The selection reads the state as it was when the wish was handled, not when the types
         * arrive, and the Reducer writes selectedType over activityType even when it is null.
         */
        private fun loadActivityTypes(state: State): Observable<Effect> {
            return getActivityTypesUseCase.invoke()
                .toObservable()
                .map<Effect> { types ->
                    val selectedType = if (state.typeId != null) {
                        // A preset typeId wins: for typeId "b" and types [a, b] the type b is
                        // selected, while a typeId that matches nothing yields null and clears
                        // activityType.
                        types.firstOrNull { it.typeId == state.typeId }
                    } else {
                        // With no typeId, a type already in state is kept; otherwise the first
                        // loaded type becomes the default, and an empty list gives null.
                        state.activityType ?: types.firstOrNull()
                    }
                    ActivityTypeLoaded(types, selectedType)
                }
                .startWith(NoEffect)
        }

        /**
         * The loaded user becomes assignedTo in the Reducer, which gives the add form a default
         * assignee that passes the save check.
         */
        private fun loadCurrentUser(): Observable<Effect> {
            return getCurrentUserUseCase.invoke()
                .map<Effect> { CurrentUserLoaded(it) }
                .startWith(NoEffect)
        }

        private fun saveActivity(
            state: State
        ): Observable<Effect> {
            // Only Add creates; Edit and any other screen type go through update, which also needs
            // an activityId.
            return if (state.screenType == ScreenType.Add) {
                createActivity(state)
            } else {
                updateActivity(state)
            }
        }

        private fun createActivity(state: State): Observable<Effect> {
            // Saving is allowed only with an assignee, a type and a name that still has text after
            // trimming; for example, the name "  " fails here even though it is not empty.
            return if (
                !state.name.isNullOrEmpty()
                && state.name.trim().isNotEmpty()
                && state.assignedTo != null
                && state.activityType != null
            ) {
                // A null or empty description is sent as null, but a description of only spaces is
                // sent as it is; dueDate may be null on this path.
                createCustomActivityUseCase.invoke(
                    name = state.name.trim(),
                    activityType = state.activityType,
                    description = state.description.orEmpty().let { if (it.isEmpty()) null else it },
                    isImportant = state.isImportant,
                    completedTime = state.completedTime,
                    relatedContacts = state.relatedContacts,
                    relatedDeals = state.relatedDeals,
                    relatedNewDeals = state.relatedNewDeals,
                    tags = state.tags,
                    dueDate = state.dueDate,
                    assignedTo = state.assignedTo
                ).toObservable()
                    .map<Effect> { ActivitySaved(it) }
                    .startWith(LoadingStarted)
            } else {
                // Show a validation error and clear it after three seconds
                Observable.timer(3, TimeUnit.SECONDS)
                    .map<Effect> { ClearErrors }
                    .startWith(ErrorOccurred(ValidationError()))
            }
        }

        /**
         * As in create, a name that is blank after trimming fails, and the trimmed name is sent.
         */
        private fun updateActivity(state: State): Observable<Effect> {
            return if (
                !state.name.isNullOrEmpty()
                && state.name.trim().isNotEmpty()
                && state.assignedTo != null
                && state.activityType != null
            ) {
                // With valid fields but no activityId the save is dropped as NoEffect: no loading
                // flag, no error and no ActivitySaved news.
                if (state.activityId != null) {
                    // Unlike create, an unset dueDate is sent as an empty string here because of
                    // orEmpty.
                    updateCustomActivityUseCase.invoke(
                        activityId = state.activityId,
                        name = state.name.trim(),
                        activityType = state.activityType,
                        description = state.description.orEmpty().let { if (it.isEmpty()) null else it },
                        isImportant = state.isImportant,
                        completedTime = state.completedTime,
                        relatedContacts = state.relatedContacts,
                        relatedDeals = state.relatedDeals,
                        relatedNewDeals = state.relatedNewDeals,
                        assignedTo = state.assignedTo,
                        tags = state.tags,
                        dueDate = state.dueDate.orEmpty()
                    ).toObservable()
                        .map<Effect> { ActivitySaved(it) }
                        .startWith(LoadingStarted)
                } else {
                    noEffect()
                }
            } else {
                // The failure path matches create, so a rejected save keeps ErrorOccurred in State
                // for three seconds until ClearErrors arrives.
                Observable.timer(3, TimeUnit.SECONDS)
                    .map<Effect> { ClearErrors }
                    .startWith(ErrorOccurred(ValidationError()))
            }
        }

        /**
         * The type list opens only on the add screen; on any other screen the wish yields
         * NoEffect, so a stored activity's type cannot be changed through this list.
         */
        private fun showActivityTypes(screenType: ScreenType): Observable<Effect> {
            return if (screenType == ScreenType.Add) {
                Observable.just(ActivityTypesShown)
            } else {
                noEffect()
            }
        }

        private fun hideActivityTypes(): Observable<Effect> {
            return Observable.just(ActivityTypesHidden)
        }
        private fun showDueDateTypes(): Observable<Effect> {
            return Observable.just(DueDateTypesShown)
        }

        private fun hideDueDateTypes(): Observable<Effect> {
            return Observable.just(DueDateTypesHidden)
        }
        private fun showDatePicker(): Observable<Effect> {
            return Observable.just(DatePickerShown)
        }

        private fun hideDatePicker(): Observable<Effect> {
            return Observable.just(DatePickerHidden)
        }
        private fun showTimePicker(): Observable<Effect> {
            return Observable.just(TimePickerShown)
        }

        private fun hideTimePicker(): Observable<Effect> {
            return Observable.just(TimePickerHidden)
        }

        /**
         * Toggling an open activity gives CompleteChanged(true, time); toggling a completed one
         * gives CompleteChanged(false, null), so the old time is cleared.
         */
        private fun completeActivity(isCompleted: Boolean, completedTime: String?): Observable<Effect> {
            return Observable.just(CompleteChanged(isCompleted, if (isCompleted) completedTime else null))
        }
        private fun changeName(name: String): Observable<Effect> {
            return Observable.just(NameChanged(name))
        }

        private fun changeCustomType(customType: ActivityTypeEntity): Observable<Effect> {
            return Observable.just(ActivityTypeChanged(customType))
        }

        private fun changeDescription(description: String): Observable<Effect> {
            return Observable.just(DescriptionChanged(description))
        }

        /**
         * The due date is derived from the type by getDueDateFromType here in the Actor, so the
         * Reducer stores both together and closes the type list in one step.
         */
        private fun changeDueDateType(dueDateType: DueDateType): Observable<Effect> {
            return Observable.just(
                DueDateTypeChanged(
                    dueDateType,
                    getDueDateFromType(dueDateType)
                )
            )
        }
        /**
         * A picked date replaces any date that came from a due date type, but dueDateType is left
         * as it was.
         */
        private fun changeDueDate(dueDate: String): Observable<Effect> {
            return Observable.just(DueDateChanged(dueDate))
        }

        private fun changeAssignedTo(user: UserEntity): Observable<Effect> {
            return Observable.just(AssignedToChanged(user))
        }
        private fun changeRelatedContacts(contacts: List<RelatedContactEntity>): Observable<Effect> {
            return Observable.just(RelatedContactsChanged(contacts))
        }
        private fun changeDeals(deals: List<DealEntity>): Observable<Effect> {
            return Observable.just(DealsChanged(deals))
        }
        private fun changeTags(tags: List<TagEntity>): Observable<Effect> {
            return Observable.just(TagsChanged(tags))
        }

        /**
         * Emits a single NoEffect, which the Reducer returns unchanged but which still passes
         * through the NewsPublisher.
         */
        private fun noEffect(): Observable<Effect> {
            return Observable.just(NoEffect)
        }

    }

    /**
     * Holds the whole form. The Reducer never changes typeId, backToDetails or activityId, so they
     * keep whatever the caller put in initialState. isLoading is set by LoadingStarted and cleared
     * by ActivityLoaded, ActivitySaved or ErrorOccurred.
     */
    data class State(
        val screenType: ScreenType,
        val activityId: String? = null,
        val typeId: String? = null,
        val name: String? = null,
        val activityTypes: List<ActivityTypeEntity> = emptyList(),
        val activityType: ActivityTypeEntity? = null,
        val description: String? = null,
        val dueDateType: DueDateType = DueDateType.Today,
        val dueDate: String? = null,
        val completedTime: String? = null,
        val assignedTo: UserEntity? = null,
        val relatedContacts: List<RelatedContactEntity> = emptyList(),
        val relatedDeals: List<DealEntity> = emptyList(),
        val relatedNewDeals: List<NewDealEntity> = emptyList(),
        val tags: List<TagEntity> = emptyList(),
        val isImportant: Boolean = false,
        val isCompleted: Boolean = false,
        val dueDateTypesVisible: Boolean = false,
        val datePickerVisible: Boolean = false,
        val timePickerVisible: Boolean = false,
        val activityTypesVisible: Boolean = false,
        val backToDetails: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    /**
     * Effects are the only way State changes; each one is handled by a single branch of the
     * Reducer.
     */
    sealed class Effect {
        object ClearErrors : Effect()
        object NoEffect : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()

        object ActivityTypesShown : Effect()
        object ActivityTypesHidden : Effect()
        object DueDateTypesHidden : Effect()
        object DueDateTypesShown : Effect()
        object DatePickerHidden : Effect()
        object DatePickerShown : Effect()
        object TimePickerHidden : Effect()
        object TimePickerShown : Effect()
        class CurrentUserLoaded(val user: UserEntity) : Effect()
        class ActivityTypeLoaded(val types: List<ActivityTypeEntity>, val selectedType: ActivityTypeEntity?) : Effect()
        object LoadingStarted: Effect()
        class ActivityLoaded(val activity: ActivityEntity) : Effect()
        class ActivitySaved(val activity: ActivityEntity) : Effect()

        class CompleteChanged(val isCompleted: Boolean, val completedTime: String?) : Effect()
        class NameChanged(val name: String) : Effect()
        class ActivityTypeChanged(val type: ActivityTypeEntity) : Effect()
        class DescriptionChanged(val description: String) : Effect()
        class DueDateTypeChanged(val dueDateType: DueDateType, val dueDate: String?) : Effect()
        class DueDateChanged(val dueDate: String) : Effect()
        class AssignedToChanged(val user: UserEntity) : Effect()
        class RelatedContactsChanged(val contacts: List<RelatedContactEntity>) : Effect()
        class DealsChanged(val deals: List<DealEntity>) : Effect()
        class TagsChanged(val tags: List<TagEntity>) : Effect()
    }

    /**
     * Maps a state and an effect to a new copy and starts no work. The time picker closes only on
     * TimePickerHidden, while the type list, the due date types and the date picker also close
     * when a value is chosen.
     */
    object Reducer : (State, Effect) -> State {

        override fun invoke(state: State, effect: Effect): State {
            return when (effect) {
                is NoEffect -> state
                is ErrorOccurred -> state.copy(
                    isLoading = false,
                    error = effect.error
                )
                is ClearErrors -> state.copy(
                    error = null
                )

                is ActivityTypesShown -> state.copy(
                    activityTypesVisible = true
                )
                is ActivityTypesHidden -> state.copy(
                    activityTypesVisible = false
                )
                is DueDateTypesShown -> state.copy(
                    dueDateTypesVisible = true
                )
                is DueDateTypesHidden -> state.copy(
                    dueDateTypesVisible = false
                )
                is DatePickerShown -> state.copy(
                    datePickerVisible = true
                )
                is DatePickerHidden -> state.copy(
                    datePickerVisible = false
                )
                is TimePickerShown -> state.copy(
                    timePickerVisible = true
                )
                is TimePickerHidden -> state.copy(
                    timePickerVisible = false
                )
                is ActivityTypeLoaded -> state.copy(
                    activityTypes = effect.types,
                    activityType = effect.selectedType
                )
                is CurrentUserLoaded -> state.copy(
                    assignedTo = effect.user
                )
                is LoadingStarted -> state.copy(
                    isLoading = true
                )
                is ActivityLoaded -> {
                    val name = effect.activity.name
                    // The stored description is passed through fromHtml, and a null description
                    // stays null.
                    val description = effect.activity.description?.fromHtml()
                    val activityType = effect.activity.activityType
                    val assignedTo = effect.activity.assignedTo
                    val dueDate = effect.activity.scheduledTime
                    val completedTime = effect.activity.completedTime
                    // Completion is derived from the stored time: a null or empty completedTime
                    // means open, and any other string means completed.
                    val isCompleted = !completedTime.isNullOrEmpty()
                    val isImportant = effect.activity.isImportant

                    // dueDateType is not touched, so it keeps its current value while dueDate
                    // comes from the stored scheduled time; tags come from sortedTags.
                    state.copy(
                        name = name,
                        activityType = activityType,
                        description = description,
                        dueDate = dueDate,
                        completedTime = completedTime,
                        assignedTo = assignedTo,
                        relatedContacts = effect.activity.relatedContacts,
                        relatedDeals = effect.activity.relatedDeals,
                        relatedNewDeals = effect.activity.relatedNewDeals,
                        tags = effect.activity.sortedTags,
                        isImportant = isImportant,
                        isCompleted = isCompleted,
                        isLoading = false
                    )
                }
                is ActivitySaved -> state.copy(
                    isLoading = false
                )

                is CompleteChanged -> state.copy(
                    completedTime = effect.completedTime,
                    isCompleted = effect.isCompleted
                )
                is NameChanged -> state.copy(
                    name = effect.name
                )
                is ActivityTypeChanged -> state.copy(
                    activityType = effect.type,
                    activityTypesVisible = false
                )
                is DescriptionChanged -> state.copy(
                    description = effect.description
                )
                is DueDateTypeChanged -> state.copy(
                    dueDateType = effect.dueDateType,
                    dueDate = effect.dueDate,
                    dueDateTypesVisible = false
                )
                is DueDateChanged -> state.copy(
                    dueDate = effect.dueDate,
                    datePickerVisible = false
                )
                is AssignedToChanged -> state.copy(
                    assignedTo = effect.user
                )
                is RelatedContactsChanged -> state.copy(
                    relatedContacts = effect.contacts
                )
                is DealsChanged -> state.copy(
                    relatedDeals = effect.deals
                )
                is TagsChanged -> state.copy(
                    tags = effect.tags
                )
            }
        }
    }

    /**
     * One-off events for the screen's host; the Choose news carry the current selection for the
     * matching picker.
     */
    sealed class News {
        class ActivitySaved(val activity: ActivityEntity) : News()
        object CloseScreenClicked : News()
        class NavigateBackClicked(val activityId: String): News()

        class ChooseUsersClicked(val users: List<UserEntity>): News()
        class ChooseContactsClicked(val contacts: List<RelatedContactEntity>): News()
        class ChooseDealsClicked(val deals: List<DealEntity>): News()
        class ChooseTagsClicked(val tags: List<TagEntity>): News()
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {

        override fun invoke(wish: Wish, effect: Effect, state: State): News? {
            // Checks run in order, so a saved result takes precedence; here ActivitySaved is
            // matched as an Effect and wrapped in the News class of the same name.
            return when {
                effect is ActivitySaved -> News.ActivitySaved(effect.activity)
                // Navigating back needs both backToDetails from initialState and an activityId; if
                // either is missing, the screen just closes.
                wish is CloseScreen -> if (state.backToDetails && state.activityId != null) {
                    News.NavigateBackClicked(state.activityId)
                } else {
                    News.CloseScreenClicked
                }
                wish is ShowUsers -> {
                    // The user picker gets zero or one user: an empty list before any assignee is
                    // known, otherwise just assignedTo.
                    val users = listOfNotNull(state.assignedTo)
                    News.ChooseUsersClicked(users)
                }
                wish is ShowContacts -> News.ChooseContactsClicked(state.relatedContacts)
                wish is ShowDeals -> News.ChooseDealsClicked(state.relatedDeals)
                wish is ShowTags -> News.ChooseTagsClicked(state.tags)
                else -> null
            }
        }

    }
}
