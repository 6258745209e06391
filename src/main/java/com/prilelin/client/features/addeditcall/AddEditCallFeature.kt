/*
 * Drives an add-or-edit form for a call with an MVICore feature. The view sends Wishes, the Actor
 * turns each Wish and the current State into a stream of Effects, the Reducer folds every Effect
 * into a new State, and the NewsPublisher turns selected Wish and Effect pairs into one-off News
 * for navigation and choosers. The Bootstrapper picks the first Wish from the screen type: it
 * loads an existing call on Edit and the current user otherwise. Saving validates the form in the
 * Actor, then either calls the create or update use case or shows a validation error that clears
 * itself after three seconds. Effects reach the Reducer on the Android main thread.
 */
package com.prilelin.client.features.addeditcall

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.CallEntity
import com.prilelin.client.domain.entities.CallResolution
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.domain.usecases.CreateCallUseCase
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import com.prilelin.client.domain.usecases.UpdateCallUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Passes the four use cases to the Actor and gives the Bootstrapper the screen type from the
 * initial State, so the screen type must be known at construction. The Reducer never changes the
 * screen type afterwards.
 */
class AddEditCallFeature(
    initialState: AddEditCallFeature.State,
    createCallUseCase: CreateCallUseCase,
    updateCallUseCase: UpdateCallUseCase,
    getActivityUseCase: GetActivityUseCase,
    getCurrentUserUseCase: GetCurrentUserUseCase
) : ActorReducerFeature<AddEditCallFeature.Wish, AddEditCallFeature.Effect, AddEditCallFeature.State, AddEditCallFeature.News>(
    initialState,
    bootstrapper = Bootstrapper(initialState.screenType),
    actor = Actor(
        createCallUseCase = createCallUseCase,
        updateCallUseCase = updateCallUseCase,
        getActivityUseCase = getActivityUseCase,
        getCurrentUserUseCase = getCurrentUserUseCase
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisher,
) {
    /**
     * Wishes with no state change of their own, such as CloseScreen and the Show* choosers, are
     * handled by the NewsPublisher, which reacts to the Wish itself.
     */
    sealed class Wish {
        object LoadCall : Wish()

        object LoadCurrentUser : Wish()

        object CloseScreen : Wish()

        object SaveCall : Wish()

        object ShowDatePicker : Wish()

        object HideDatePicker : Wish()

        object ShowTimePicker : Wish()

        object HideTimePicker : Wish()

        object ShowCallResolutions : Wish()

        object HideCallResolutions : Wish()

        object ShowUsers : Wish()

        object ShowContacts : Wish()

        object ShowDeals : Wish()

        object ShowTags : Wish()

        class ChangeName(val name: String) : Wish()

        class ChangeDescription(val description: String) : Wish()

        class ChangePhoneNumber(val phoneNumber: String) : Wish()

        /**
         * A null duration clears the field, and the value is passed as is to State and to both
         * save use cases.
         */
        class ChangeDuration(val duration: Long?) : Wish()

        /**
         * completedTime is required here, but the Actor drops it to null when the resolution is
         * NoResolution.
         */
        class ChangeCallResolution(val resolution: CallResolution, val completedTime: String) : Wish()

        class ChangeDueDate(val dueDate: String) : Wish()

        class ChangeAssignedTo(val user: UserEntity) : Wish()

        class ChangeRelatedContacts(val contacts: List<RelatedContactEntity>) : Wish()

        class ChangeDeals(val deals: List<DealEntity>) : Wish()

        class ChangeTags(val tags: List<TagEntity>) : Wish()
    }

    sealed class Effect {
        /**
         * Leaves State untouched. News is published per emitted Effect, so Wishes such as
         * ShowUsers still yield their News through this Effect.
         */
        object NoEffect : Effect()

        object LoadingStarted : Effect()

        object LoadingFinished : Effect()

        class ErrorOccurred(val error: Throwable) : Effect()

        /**
         * Sets error back to null. Each validation branch emits it three seconds after its
         * ErrorOccurred.
         */
        object ClearErrors : Effect()


        class CurrentUserLoaded(val user: UserEntity) : Effect()

        class CallSaved(val call: CallEntity) : Effect()

        /**
         * Replaces the form fields with the loaded call's values and ends loading.
         */
        class CallLoaded(val call: CallEntity) : Effect()

        object DatePickerShown : Effect()

        object DatePickerHidden : Effect()

        object TimePickerShown : Effect()

        object TimePickerHidden : Effect()

        object CallResolutionsShown : Effect()

        object CallResolutionsHidden : Effect()

        class NameChanged(val name: String) : Effect()

        class PhoneNumberChanged(val phoneNumber: String) : Effect()

        class DurationChanged(val duration: Long?) : Effect()

        class DescriptionChanged(val description: String) : Effect()

        /**
         * completedTime is nullable here, unlike in the Wish, because NoResolution carries no
         * completion time.
         */
        class CallResolutionChanged(val resolution: CallResolution, val completedTime: String?) : Effect()

        class DueDateChanged(val dueDate: String) : Effect()

        class AssignedToChanged(val user: UserEntity) : Effect()

        class RelatedContactsChanged(val contacts: List<RelatedContactEntity>) : Effect()

        class DealsChanged(val deals: List<DealEntity>) : Effect()

        class TagsChanged(val tags: List<TagEntity>) : Effect()
    }

    /**
     * The Reducer never sets activityId, backToDetails or screenType, so they come from the
     * initial State. callId is filled by CallLoaded or the initial State, and an update is sent
     * only when it is present. The Reducer never changes newDeals, yet both save use cases receive
     * it.
     */
    data class State(
        val screenType: ScreenType,
        val activityId: String? = null,
        val callId: String? = null,
        val name: String? = null,
        val description: String? = null,
        val duration: Long? = null,
        val phoneNumber: String? = null,
        val callResolution: CallResolution = CallResolution.NoResolution,
        val completedTime: String? = null,
        val dueDate: String? = null,
        val assignedTo: UserEntity? = null,
        val relatedContacts: List<RelatedContactEntity> = emptyList(),
        val deals: List<DealEntity> = emptyList(),
        val newDeals: List<NewDealEntity> = emptyList(),
        val tags: List<TagEntity> = emptyList(),
        val isImportant: Boolean = false,
        val isDatePickerVisible: Boolean = false,
        val isTimePickerVisible: Boolean = false,
        val isCallResolutionsVisible: Boolean = false,
        val backToDetails: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    /**
     * One-off events that the host reads from the news stream rather than from State. Each chooser
     * event carries the current selection.
     */
    sealed class News {
        class CallSaved(val call: CallEntity) : News()

        object CloseScreenClicked : News()

        class ChooseUsersClicked(val users: List<UserEntity>) : News()

        class ChooseContactsClicked(val contacts: List<RelatedContactEntity>) : News()

        class ChooseDealsClicked(val deals: List<DealEntity>) : News()

        class ChooseTagsClicked(val tags: List<TagEntity>) : News()

        /**
         * Emitted only when State.backToDetails is true and activityId is set.
         */
        class NavigateBackClicked(val activityId: String) : News()
    }

    /**
     * Performs the side effects. Every branch returns an Observable of Effects, and the trailing
     * operators apply to all of them.
     */
    class Actor(
        private val createCallUseCase: CreateCallUseCase,
        private val updateCallUseCase: UpdateCallUseCase,
        private val getActivityUseCase: GetActivityUseCase,
        private val getCurrentUserUseCase: GetCurrentUserUseCase
    ) : Function2<State, Wish, Observable<out Effect>> {
        /**
         * A LoadCall without an activityId yields only NoEffect, so an Edit screen needs
         * activityId in its initial State. Every branch goes through the project's onError helper,
         * which is given ClearErrors and the ErrorOccurred constructor. observeOn comes last so
         * that Effects from delay and timer, which run on RxJava's computation scheduler by
         * default, reach the Reducer on the main thread.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> = when (wish) {
            is Wish.LoadCall -> state.activityId?.let(::loadCall) ?: noEffect()
            Wish.LoadCurrentUser -> loadCurrentUser()
            // CloseScreen and the four Show* Wishes below change no state. Their single NoEffect
            // lets the NewsPublisher emit the matching News once.
            Wish.CloseScreen -> noEffect()
            // Saving emits no LoadingStarted, so isLoading is not raised while the request runs.
            // CallSaved and ErrorOccurred both set it to false.
            Wish.SaveCall -> saveCall(state)
            Wish.ShowDatePicker -> showDatePicker()
            Wish.HideDatePicker -> hideDatePicker()
            Wish.ShowTimePicker -> showTimePicker()
            Wish.HideTimePicker -> hideTimePicker()
            Wish.ShowCallResolutions -> showCallResolutions()
            Wish.HideCallResolutions -> hideCallResolutions()
            Wish.ShowUsers,
            Wish.ShowContacts,
            Wish.ShowDeals,
            Wish.ShowTags -> noEffect()
            is Wish.ChangeName -> changeName(wish.name)
            is Wish.ChangeDescription -> changeDescription(wish.description)
            is Wish.ChangePhoneNumber -> changePhoneNumber(wish.phoneNumber)
            is Wish.ChangeDuration -> changeDuration(wish.duration)
            is Wish.ChangeCallResolution -> changeCallResolution(wish.resolution, wish.completedTime)
            is Wish.ChangeDueDate -> changeDueDate(wish.dueDate)
            is Wish.ChangeAssignedTo -> changeAssignedTo(wish.user)
            is Wish.ChangeRelatedContacts -> changeRelatedContacts(wish.contacts)
            is Wish.ChangeDeals -> changeDeals(wish.deals)
            is Wish.ChangeTags -> changeTags(wish.tags)
        }
            .onError(Effect.ClearErrors, errorEffect = Effect::ErrorOccurred)
            .observeOn(AndroidSchedulers.mainThread())

        /**
         * LoadingStarted goes out before the request, so isLoading turns true at once. The result
         * is held back 300 ms before it reaches the reducer. An activity with no call details maps
         * to LoadingFinished, which only ends loading.
         */
        private fun loadCall(activityId: String): Observable<Effect> =
            getActivityUseCase(activityId = activityId)
                .toObservable()
                .delay(300, TimeUnit.MILLISECONDS)
                .map { it.details.call?.let(Effect::CallLoaded) ?: Effect.LoadingFinished }
                .startWith(Effect.LoadingStarted)

        /**
         * Emits NoEffect first, then CurrentUserLoaded, which sets assignedTo. As a result, a new
         * call defaults to the current user as assignee.
         */
        private fun loadCurrentUser(): Observable<Effect> =
            getCurrentUserUseCase()
                .map<Effect>(Effect::CurrentUserLoaded)
                .startWith(Effect.NoEffect)

        /**
         * Only ScreenType.Add creates a call. Every other screen type goes to update, which needs
         * a callId.
         */
        private fun saveCall(state: State): Observable<Effect> = when (state.screenType) {
            ScreenType.Add -> createCall(state)
            else -> updateCall(state)
        }

        /**
         * Input is valid when name is not blank after trimming, dueDate is not empty and
         * assignedTo is set. For example, " Follow up " passes and is sent as "Follow up", while "
         * " fails because trimming leaves an empty string. An empty description is sent as null.
         */
        private fun createCall(state: State): Observable<Effect> = if (state.name.isNullOrEmpty() == false
                && state.name.trim().isNotEmpty()
                && state.dueDate.isNullOrEmpty() == false
                && state.assignedTo != null
        ) {
            // Emits NoEffect first, then CallSaved. The Reducer uses CallSaved to end loading, and
            // the NewsPublisher turns it into News.CallSaved.
            createCallUseCase(
                name = state.name.trim(),
                description = if (state.description.isNullOrEmpty()) null else state.description,
                isImportant = state.isImportant,
                duration = state.duration,
                phoneNumber = state.phoneNumber,
                resolution = state.callResolution,
                scheduledTime = state.dueDate,
                completedTime = state.completedTime,
                contacts = state.relatedContacts,
                deals = state.deals,
                newDeals = state.newDeals,
                tags = state.tags,
                assignedTo = state.assignedTo
            )
                .toObservable()
                .map<Effect>(Effect::CallSaved)
                .startWith(Effect.NoEffect)
        } else {
            // On invalid input, ErrorOccurred with a ValidationError is emitted at once, and
            // ClearErrors follows three seconds later. The error therefore stays in State for
            // about three seconds, and isLoading is set to false.
            Observable.timer(3, TimeUnit.SECONDS)
                .map<Effect> { Effect.ClearErrors }
                .startWith(Effect.ErrorOccurred(ValidationError()))
        }

        /**
         * An update needs a name that is not blank after trimming, a non-empty dueDate and an
         * assignee. As in create, the trimmed name is sent.
         */
        private fun updateCall(state: State): Observable<Effect> = if (state.name.isNullOrEmpty() == false
                && state.name.trim().isNotEmpty()
                && state.dueDate.isNullOrEmpty() == false
                && state.assignedTo != null
        ) {
            // Without a callId the save yields only NoEffect and no request is made.
            state.callId?.let { callId ->
                updateCallUseCase(
                    callId = callId,
                    name = state.name.trim(),
                    description = if (state.description.isNullOrEmpty()) null else state.description,
                    isImportant = state.isImportant,
                    duration = state.duration,
                    phoneNumber = state.phoneNumber,
                    resolution = state.callResolution,
                    scheduledTime = state.dueDate,
                    completedTime = state.completedTime,
                    contacts = state.relatedContacts,
                    deals = state.deals,
                    newDeals = state.newDeals,
                    tags = state.tags,
                    assignedTo = state.assignedTo
                )
                    .toObservable()
                    .map<Effect>(Effect::CallSaved)
                    .startWith(Effect.NoEffect)
            } ?: noEffect()
        } else {
            // The same timed validation error as in createCall.
            Observable.timer(3, TimeUnit.SECONDS)
                .map<Effect> { Effect.ClearErrors }
                .startWith(Effect.ErrorOccurred(ValidationError()))
        }

        /**
         * These Effects only flip visibility flags. The Reducer also closes the pickers and the
         * resolution list when a due date or a resolution is chosen.
         */
        private fun showDatePicker(): Observable<Effect> = Observable.just(Effect.DatePickerShown)

        private fun hideDatePicker(): Observable<Effect> = Observable.just(Effect.DatePickerHidden)

        private fun showTimePicker(): Observable<Effect> = Observable.just(Effect.TimePickerShown)

        private fun hideTimePicker(): Observable<Effect> = Observable.just(Effect.TimePickerHidden)

        private fun showCallResolutions(): Observable<Effect> = Observable.just(Effect.CallResolutionsShown)

        private fun hideCallResolutions(): Observable<Effect> = Observable.just(Effect.CallResolutionsHidden)

        /**
         * Field edits pass values through unchanged. Trimming and empty-to-null handling happen
         * only when saving.
         */
        private fun changeName(name: String): Observable<Effect> = Observable.just(Effect.NameChanged(name))

        private fun changeDescription(description: String): Observable<Effect> =
            Observable.just(Effect.DescriptionChanged(description))

        private fun changePhoneNumber(phoneNumber: String): Observable<Effect> =
            Observable.just(Effect.PhoneNumberChanged(phoneNumber))

        private fun changeDuration(duration: Long?): Observable<Effect> =
            Observable.just(Effect.DurationChanged(duration))

        /**
         * The identity check means NoResolution with any completedTime yields a null
         * completedTime, while any other resolution keeps the given time. Clearing a resolution
         * therefore also clears its completion time in State.
         */
        private fun changeCallResolution(resolution: CallResolution, completedTime: String): Observable<Effect> =
            Observable.just(
                Effect.CallResolutionChanged(
                    resolution = resolution,
                    completedTime = if (resolution === CallResolution.NoResolution) null else completedTime
                )
            )

        private fun changeDueDate(dueDate: String): Observable<Effect> =
            Observable.just(Effect.DueDateChanged(dueDate))

        private fun changeAssignedTo(user: UserEntity): Observable<Effect> =
            Observable.just(Effect.AssignedToChanged(user))

        private fun changeRelatedContacts(contacts: List<RelatedContactEntity>): Observable<Effect> =
            Observable.just(Effect.RelatedContactsChanged(contacts))

        private fun changeDeals(deals: List<DealEntity>): Observable<Effect> =
            Observable.just(Effect.DealsChanged(deals))

        private fun changeTags(tags: List<TagEntity>): Observable<Effect> =
            Observable.just(Effect.TagsChanged(tags))

        /**
         * A single NoEffect, for Wishes that need no state change.
         */
        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
    }

    /**
     * Each branch copies State and changes only the listed fields. CallLoaded maps a missing phone
     * to a null number and a missing resolution to NoResolution, fills deals from relatedDeals and
     * keeps newDeals as it was.
     */
    object Reducer : Function2<State, Effect, State> {
        /**
         * Pure state transition. CallResolutionChanged also closes the resolution list, and
         * DueDateChanged closes both the date and time pickers. ErrorOccurred, CallSaved and
         * LoadingFinished reset isLoading.
         */
        override fun invoke(state: State, effect: Effect): State = when (effect) {
            // Returns the same State instance.
            Effect.NoEffect -> state

            // Emitted only by loadCall, before the activity request starts.
            Effect.LoadingStarted ->
                state.copy(
                    isLoading = true
                )

            Effect.LoadingFinished ->
                state.copy(
                    isLoading = false
                )

            Effect.DatePickerShown ->
                state.copy(
                    isDatePickerVisible = true
                )

            Effect.DatePickerHidden ->
                state.copy(
                    isDatePickerVisible = false
                )

            Effect.TimePickerShown ->
                state.copy(
                    isTimePickerVisible = true
                )

            Effect.TimePickerHidden ->
                state.copy(
                    isTimePickerVisible = false
                )

            Effect.CallResolutionsShown ->
                state.copy(
                    isCallResolutionsVisible = true
                )

            Effect.CallResolutionsHidden ->
                state.copy(
                    isCallResolutionsVisible = false
                )

            is Effect.CurrentUserLoaded ->
                state.copy(
                    assignedTo = effect.user
                )

            is Effect.CallSaved ->
                state.copy(
                    isLoading = false
                )

            is Effect.CallLoaded ->
                state.copy(
                    callId = effect.call.callId,
                    name = effect.call.name,
                    description = effect.call.description,
                    duration = effect.call.duration,
                    phoneNumber = effect.call.phone?.number,
                    callResolution = effect.call.resolution ?: CallResolution.NoResolution,
                    completedTime = effect.call.completedTime,
                    dueDate = effect.call.scheduledTime,
                    assignedTo = effect.call.assignedTo,
                    relatedContacts = effect.call.relatedContacts,
                    deals = effect.call.relatedDeals,
                    tags = effect.call.tags,
                    isImportant = effect.call.isImportant,
                    isLoading = false
                )

            is Effect.NameChanged ->
                state.copy(
                    name = effect.name
                )

            is Effect.PhoneNumberChanged ->
                state.copy(
                    phoneNumber = effect.phoneNumber
                )

            is Effect.DurationChanged ->
                state.copy(
                    duration = effect.duration
                )

            is Effect.DescriptionChanged ->
                state.copy(
                    description = effect.description
                )

            is Effect.CallResolutionChanged ->
                state.copy(
                    callResolution = effect.resolution,
                    completedTime = effect.completedTime,
                    isCallResolutionsVisible = false
                )

            is Effect.DueDateChanged ->
                state.copy(
                    dueDate = effect.dueDate,
                    isDatePickerVisible = false,
                    isTimePickerVisible = false
                )

            is Effect.AssignedToChanged ->
                state.copy(
                    assignedTo = effect.user
                )

            is Effect.RelatedContactsChanged ->
                state.copy(
                    relatedContacts = effect.contacts
                )

            is Effect.DealsChanged ->
                state.copy(
                    deals = effect.deals
                )

            is Effect.TagsChanged ->
                state.copy(
                    tags = effect.tags
                )

            is Effect.ErrorOccurred ->
                state.copy(
                    isLoading = false,
                    error = effect.error
                )

            is Effect.ClearErrors ->
                state.copy(
                    error = null
                )
        }
    }

    /**
     * Called per emitted Effect, and the first matching branch wins, so CallSaved is checked
     * before any Wish. The Wish branches compare by identity because those Wishes are singleton
     * objects.
     */
    object NewsPublisher : Function3<Wish, Effect, State, News?> {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                effect is Effect.CallSaved -> News.CallSaved(effect.call)
                // Both conditions must hold. For example, backToDetails true with a null
                // activityId gives CloseScreenClicked.
                wish === Wish.CloseScreen -> if (state.backToDetails && state.activityId != null) {
                    News.NavigateBackClicked(state.activityId)
                } else {
                    News.CloseScreenClicked
                }

                // The user chooser gets the current assignee as a one-element list, or an empty
                // list when assignedTo is null.
                wish === Wish.ShowUsers -> News.ChooseUsersClicked(
                    users = state.assignedTo?.let(::listOf).orEmpty()
                )
                // These News carry the current selections from State as they are.
                wish === Wish.ShowContacts -> News.ChooseContactsClicked(state.relatedContacts)
                wish === Wish.ShowDeals -> News.ChooseDealsClicked(state.deals)
                wish === Wish.ShowTags -> News.ChooseTagsClicked(state.tags)
                else -> null
            }
    }

    /**
     * Emits one Wish when the feature starts: LoadCall for Edit, and LoadCurrentUser for Add and
     * any other screen type. On Edit the assignee therefore comes from the loaded call, not from
     * the current user.
     */
    class Bootstrapper(private val screenType: ScreenType) : Function0<Observable<out Wish>> {
        override fun invoke(): Observable<Wish> = when (screenType) {
            ScreenType.Edit -> Observable.just(Wish.LoadCall)
            else -> Observable.just(Wish.LoadCurrentUser)
        }
    }
}
