/*
 * Runs the call details screen as an MVICore feature. The Bootstrapper asks for the call and the
 * current user, the Actor turns each Wish into use-case requests or direct Effects, the Reducer
 * folds Effects into State, and NewsPublisher raises outward News from the wish, the effect and
 * the state. The loaded CallEntity is the source of truth: each load or save copies its fields
 * into the flat State fields through withCall, and each update resends the whole call.
 * PostProcessor feeds HideOptionsMenu back after edit or delete while the options sheet is open.
 */
package com.prilelin.client.features.calldetails

import android.Manifest
import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.platform.createComment
import com.prilelin.client.common.platform.deleteComment
import com.prilelin.client.common.platform.deleteDetails
import com.prilelin.client.common.platform.loadCurrentUser
import com.prilelin.client.common.platform.loadDetails
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.CallEntity
import com.prilelin.client.domain.entities.CallResolution
import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.CallPhonePermissionRequiredError
import com.prilelin.client.domain.usecases.CallPhoneNumberUseCase
import com.prilelin.client.domain.usecases.CreateCallCommentUseCase
import com.prilelin.client.domain.usecases.DeleteActivityUseCase
import com.prilelin.client.domain.usecases.DeleteCallCommentUseCase
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import com.prilelin.client.domain.usecases.UpdateCallUseCase
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Details of one call: loads it by its activity id, completes and stars it, calls its number,
 * deletes it and keeps its comments.
 */
class CallDetailsFeature(
    state: State,
    updateCallUseCase: UpdateCallUseCase,
    getActivityUseCase: GetActivityUseCase,
    createCallCommentUseCase: CreateCallCommentUseCase,
    deleteCallCommentUseCase: DeleteCallCommentUseCase,
    getCurrentUserUseCase: GetCurrentUserUseCase,
    callPhoneNumberUseCase: CallPhoneNumberUseCase,
    deleteActivityUseCase: DeleteActivityUseCase,
    permission: RxPermission
) : BaseFeature<CallDetailsFeature.Wish,
        CallDetailsFeature.Wish,
        CallDetailsFeature.Effect,
        CallDetailsFeature.State,
        CallDetailsFeature.News>(
    initialState = state,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        updateCallUseCase,
        getActivityUseCase,
        createCallCommentUseCase,
        deleteCallCommentUseCase,
        getCurrentUserUseCase,
        callPhoneNumberUseCase,
        deleteActivityUseCase,
        permission
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    /**
     * callId is the activity id the screen was opened with; call holds the loaded call, whose own
     * id the call endpoints take.
     */
    data class State(
        val callId: String,
        val call: CallEntity? = null,
        val name: String? = null,
        val description: String? = null,
        val dueDate: String? = null,
        val duration: Long? = null,
        val phoneNumber: String? = null,
        val resolution: CallResolution = CallResolution.NoResolution,
        val assignedTo: UserEntity? = null,
        val relatedContacts: List<RelatedContactEntity> = emptyList(),
        val deals: List<DealEntity> = emptyList(),
        val newDeals: List<NewDealEntity> = emptyList(),
        val tags: List<TagEntity> = emptyList(),
        val isCompleted: Boolean = false,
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

    // Inputs from the view and the Bootstrapper; wishToAction passes each one through unchanged,
    // so the Actor receives them as actions.
    sealed class Wish {
        object LoadCall : Wish()
        object LoadCurrentUser : Wish()
        class UpdateCall(val call: CallEntity) : Wish()
        object CloseScreen : Wish()
        object EditCall : Wish()
        object DeleteCall : Wish()
        object ShowOptionsMenu : Wish()
        object HideOptionsMenu : Wish()
        class CompleteCall(val completedTime: String) : Wish()
        object MarkCallAsImportant : Wish()
        class ShowCommentOptionsMenu(val comment: CommentEntity) : Wish()
        object HideCommentOptionsMenu : Wish()
        object EditComment : Wish()
        object DeleteComment : Wish()
        class ChangeCommentDraft(val commentText: String) : Wish()
        class CreateComment(val commentText: String) : Wish()
        class ShowContact(val contactId: String) : Wish()
        class ShowDeal(val activityId: String) : Wish()
        class ShowNewDeal(val activityId: String) : Wish()
        class CallPhoneNumber(val phoneNumber: String) : Wish()
    }

    // Results of the Actor; each one goes through the Reducer and then the NewsPublisher, so
    // navigation-only wishes still need an effect, which NoEffect provides.
    sealed class Effect {
        object LoadingStarted : Effect()
        class CallLoaded(val call: CallEntity) : Effect()
        class CallSaved(val call: CallEntity) : Effect()
        object CallDeleted : Effect()
        class CurrentUserLoaded(val user: UserEntity) : Effect()
        /**
         * Carries the dialled number so NewsPublisher can put it into LogCallClicked.
         */
        class PhoneNumberCalled(val phoneNumber: String) : Effect()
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

    // One-off signals for subscribers outside the feature, produced only by NewsPublisher.
    sealed class News {
        class CallLoaded(val call: CallEntity) : News()
        class CallSaved(val call: CallEntity) : News()
        object CallDeleted : News()
        object BackClicked : News()
        /**
         * activityId is filled from State.callId, the id the screen was opened with.
         */
        class EditClicked(val activityId: String) : News()
        class ShowContactClicked(val contactId: String) : News()
        class ShowDealClicked(val activityId: String) : News()
        class ShowNewDealClicked(val activityId: String) : News()
        /**
         * contact is null when the call has no related contacts.
         */
        class LogCallClicked(val phoneNumber: String, val contact: RelatedContactEntity?) : News()
    }

    // Emits LoadCall before LoadCurrentUser on start, so the call request is issued first; neither
    // wish depends on the other's result.
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadCall, Wish.LoadCurrentUser)
    }

    // Holds the use cases and the permission helper but keeps no state of its own; everything it
    // reads comes from the State passed with each wish.
    class Actor(
        private val updateCallUseCase: UpdateCallUseCase,
        private val getActivityUseCase: GetActivityUseCase,
        private val createCallCommentUseCase: CreateCallCommentUseCase,
        private val deleteCallCommentUseCase: DeleteCallCommentUseCase,
        private val getCurrentUserUseCase: GetCurrentUserUseCase,
        private val callPhoneNumberUseCase: CallPhoneNumberUseCase,
        private val deleteActivityUseCase: DeleteActivityUseCase,
        private val rxPermission: RxPermission
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Every branch is wrapped by the onError helper, given ClearErrors and a factory that
         * turns a Throwable into ErrorOccurred, and is then observed on the main thread, so the
         * Reducer receives effects there.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                // Uses the activity id, since no call is loaded yet when the Bootstrapper sends
                // this.
                Wish.LoadCall -> loadCall(state.callId)
                // The loadCurrentUser helper gets NoEffect and the CurrentUserLoaded factory; the
                // user only fills State.currentUser.
                Wish.LoadCurrentUser -> getCurrentUserUseCase.loadCurrentUser(Effect.NoEffect, Effect::CurrentUserLoaded)
                is Wish.UpdateCall -> Observable.just<Effect>(Effect.CallSaved(wish.call))
                // Deletes by the loaded call's own id and falls back to the activity id in
                // state.callId before the call loads. The deleteDetails helper gets LoadingStarted
                // and CallDeleted, and CallDeleted later becomes News.CallDeleted.
                Wish.DeleteCall -> deleteActivityUseCase.deleteDetails(
                    state.call?.callId ?: state.callId, ActivityType.Call, Effect.LoadingStarted, Effect.CallDeleted
                )
                // The sheet's visibility lives only in State; PostProcessor reads it to decide
                // whether to send HideOptionsMenu.
                Wish.ShowOptionsMenu -> Observable.just<Effect>(Effect.OptionsMenuShown)
                Wish.HideOptionsMenu -> Observable.just<Effect>(Effect.OptionsMenuHidden)
                // Completing a completed call takes the completion back.
                is Wish.CompleteCall -> updateCall(
                    state,
                    isImportant = state.isImportant,
                    completedTime = if (state.isCompleted) null else wish.completedTime
                )
                // Flips the flag and keeps the call's current completion time, so starring never
                // completes or reopens the call. Example: isImportant false sends true, and a call
                // with completedTime set keeps that value.
                Wish.MarkCallAsImportant -> updateCall(
                    state,
                    isImportant = !state.isImportant,
                    completedTime = state.call?.completedTime
                )
                is Wish.ShowCommentOptionsMenu -> Observable.just<Effect>(Effect.CommentOptionsMenuShown(wish.comment))
                Wish.HideCommentOptionsMenu -> Observable.just<Effect>(Effect.CommentOptionsMenuHidden)
                // Editing a comment only closes the comment sheet; selectedComment is left set.
                Wish.EditComment -> Observable.just<Effect>(Effect.CommentOptionsMenuHidden)
                // Works on the comment chosen through ShowCommentOptionsMenu and on the loaded
                // call's own id. Both can be null, for example before the call loads, and they go
                // to the deleteComment helper as they are.
                Wish.DeleteComment -> deleteComment(
                    state.call?.callId, state.selectedComment, Effect.CommentOptionsMenuHidden,
                    deleteCallCommentUseCase::invoke, Effect::CommentDeleted
                )
                is Wish.ChangeCommentDraft -> Observable.just<Effect>(Effect.CommentDraftChanged(wish.commentText))
                is Wish.CreateComment -> createComment(
                    state.call?.callId, wish.commentText, Effect.NoEffect,
                    createCallCommentUseCase::invoke, Effect::CommentCreated
                )
                is Wish.CallPhoneNumber -> callPhoneNumber(wish.phoneNumber)
                // These change no state; they reach NewsPublisher through NoEffect.
                Wish.CloseScreen,
                Wish.EditCall,
                is Wish.ShowContact,
                is Wish.ShowDeal,
                is Wish.ShowNewDeal -> noEffect()
            }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * Fetches the activity by id and takes its call details; an activity without call details
         * yields NoEffect and leaves the state as it is. The loadDetails helper is given
         * LoadingStarted and ErrorOccurred.
         */
        private fun loadCall(activityId: String): Observable<Effect> =
            getActivityUseCase(activityId)
                .map<Effect> { activity ->
                    activity.details.call?.let { Effect.CallLoaded(it) } ?: Effect.NoEffect
                }
                .loadDetails(Effect.LoadingStarted, Effect::ErrorOccurred)

        /**
         * The call is sent whole, with the changed flag or completion.
         */
        private fun updateCall(state: State, isImportant: Boolean, completedTime: String?): Observable<Effect> {
            // Without a loaded call there is nothing to send, so the wish ends in NoEffect and no
            // request is made.
            val call = state.call ?: return noEffect()
            // Every field except isImportant and completedTime comes from the loaded call. The
            // phone prefers number over phone, and a missing resolution becomes NoResolution, the
            // same way withCall fills State. The call that comes back becomes CallSaved, which
            // refreshes State through withCall.
            return updateCallUseCase(
                callId = call.callId,
                name = call.name,
                description = call.description,
                isImportant = isImportant,
                duration = call.duration,
                phoneNumber = call.phone?.number ?: call.phone?.phone,
                resolution = call.resolution ?: CallResolution.NoResolution,
                scheduledTime = call.scheduledTime,
                completedTime = completedTime,
                contacts = call.relatedContacts,
                deals = call.relatedDeals,
                newDeals = call.relatedNewDeals,
                tags = call.tags,
                assignedTo = call.assignedTo
            )
                .toObservable()
                .map<Effect> { Effect.CallSaved(it) }
        }

        /**
         * The permission prompt shows only when CALL_PHONE is missing; a denial becomes
         * CallPhonePermissionRequiredError.
         */
        private fun callPhoneNumber(phoneNumber: String): Observable<Effect> =
            if (rxPermission.isGranted(Manifest.permission.CALL_PHONE)) {
                // Permission already held: the number is dialled, and PhoneNumberCalled follows
                // once that step completes.
                callPhoneNumberUseCase(phoneNumber)
                    .andThen(Observable.just<Effect>(Effect.PhoneNumberCalled(phoneNumber)))
            } else {
                // Asks for CALL_PHONE, then checks the granted state again by the returned
                // permission's name before dialling.
                rxPermission.request(Manifest.permission.CALL_PHONE)
                    .flatMapObservable { permission ->
                        if (rxPermission.isGranted(permission.name())) {
                            callPhoneNumberUseCase(phoneNumber)
                                .andThen(Observable.just<Effect>(Effect.PhoneNumberCalled(phoneNumber)))
                        } else {
                            // A denial ends the stream with CallPhonePermissionRequiredError,
                            // which passes through the same onError wrapping as the other
                            // failures.
                            Observable.error<Effect>(CallPhonePermissionRequiredError())
                        }
                    }
            }

        /**
         * NoEffect changes no state but still lets NewsPublisher see the wish.
         */
        private fun noEffect(): Observable<Effect> = Observable.just<Effect>(Effect.NoEffect)
    }

    /**
     * Edit and delete close the options sheet.
     */
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        /**
         * Returns HideOptionsMenu only while the sheet is open, so a closed sheet gets no extra
         * wish; every other wish feeds nothing back.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? =
            when (wish) {
                Wish.EditCall,
                Wish.DeleteCall -> Wish.HideOptionsMenu.takeIf { state.optionsMenuVisible }
                else -> null
            }
    }

    // Pure state updates. Only LoadingStarted sets isLoading, and CallLoaded, CallSaved,
    // CallDeleted and ErrorOccurred clear it; among the call results, only CallLoaded also clears
    // error.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.CallLoaded -> state.withCall(effect.call).copy(isLoading = false, error = null)
                is Effect.CallSaved -> state.withCall(effect.call).copy(isLoading = false)
                // The last call stays in State after deletion; leaving the screen is left to
                // whoever handles News.CallDeleted.
                Effect.CallDeleted -> state.copy(isLoading = false)
                is Effect.CurrentUserLoaded -> state.copy(currentUser = effect.user)
                is Effect.PhoneNumberCalled -> state
                Effect.OptionsMenuShown -> state.copy(optionsMenuVisible = true)
                Effect.OptionsMenuHidden -> state.copy(optionsMenuVisible = false)
                is Effect.CommentOptionsMenuShown -> state.copy(
                    commentOptionsMenuVisible = true,
                    selectedComment = effect.comment
                )
                // Only the visibility flag changes; selectedComment stays set until a
                // CommentDeleted effect clears it.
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
                // Drops the error but leaves isLoading as it is.
                Effect.ClearErrors -> state.copy(error = null)
                Effect.NoEffect -> state
            }

        /**
         * Copies the call into the flat fields the view reads. dueDate is the completion time when
         * there is one and the scheduled time otherwise, and isCompleted follows from it: a null
         * completedTime gives false. comments are replaced by the call's list, so each load or
         * save drops any comment added locally that the returned call lacks.
         */
        private fun State.withCall(call: CallEntity) = copy(
            call = call,
            name = call.name,
            description = call.description,
            dueDate = call.completedTime ?: call.scheduledTime,
            duration = call.duration,
            phoneNumber = call.phone?.number ?: call.phone?.phone,
            resolution = call.resolution ?: CallResolution.NoResolution,
            assignedTo = call.assignedTo,
            relatedContacts = call.relatedContacts,
            deals = call.relatedDeals,
            newDeals = call.relatedNewDeals,
            tags = call.tags,
            isCompleted = call.completedTime != null,
            isImportant = call.isImportant,
            comments = call.comments
        )
    }

    // Branches are tried in order, effect checks before wish checks, and at most one News comes
    // out for each effect.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                effect is Effect.CallLoaded -> News.CallLoaded(effect.call)
                effect is Effect.CallSaved -> News.CallSaved(effect.call)
                effect is Effect.CallDeleted -> News.CallDeleted
                // After the number is dialled the call can be logged, with the first related
                // contact.
                effect is Effect.PhoneNumberCalled ->
                    News.LogCallClicked(effect.phoneNumber, state.relatedContacts.firstOrNull())
                // Unlike EditCall, this branch does not check the effect, so any effect produced
                // for CloseScreen raises BackClicked.
                wish == Wish.CloseScreen -> News.BackClicked
                // EditCall yields NoEffect, so this matches that path. The edit screen gets
                // state.callId, the activity id, rather than the loaded call's own id.
                wish == Wish.EditCall && effect is Effect.NoEffect -> News.EditClicked(state.callId)
                wish is Wish.ShowContact -> News.ShowContactClicked(wish.contactId)
                wish is Wish.ShowDeal -> News.ShowDealClicked(wish.activityId)
                wish is Wish.ShowNewDeal -> News.ShowNewDealClicked(wish.activityId)
                else -> null
            }
    }
}
