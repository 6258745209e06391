/*
 * Runs the details screen of one custom activity. Wishes pass to Actor unchanged, and Actor turns
 * each into use-case calls or immediate effects. Reducer folds those effects into State,
 * PostProcessor closes the options sheet after edit or delete, and NewsPublisher turns effects and
 * navigation wishes into news. On start the Bootstrapper requests the activity and the current
 * user. Completing and starring rebuild the whole activity from State.activity before saving, so
 * they emit only NoEffect until the first load has finished.
 */
package com.prilelin.client.features.customactivitydetails

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.platform.createComment
import com.prilelin.client.common.platform.deleteComment
import com.prilelin.client.common.platform.deleteDetails
import com.prilelin.client.common.platform.loadCurrentUser
import com.prilelin.client.common.platform.loadDetails
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.usecases.CreateCustomActivityCommentUseCase
import com.prilelin.client.domain.usecases.DeleteActivityUseCase
import com.prilelin.client.domain.usecases.DeleteCustomActivityCommentUseCase
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import com.prilelin.client.domain.usecases.UpdateCustomActivityUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Details of one custom activity: loads it, completes and stars it, deletes it and keeps its
 * comments.
 */
class CustomActivityDetailsFeature(
    state: State,
    updateCustomActivityUseCase: UpdateCustomActivityUseCase,
    getActivityUseCase: GetActivityUseCase,
    createCustomActivityCommentUseCase: CreateCustomActivityCommentUseCase,
    deleteCustomActivityCommentUseCase: DeleteCustomActivityCommentUseCase,
    getCurrentUserUseCase: GetCurrentUserUseCase,
    deleteActivityUseCase: DeleteActivityUseCase
) : BaseFeature<CustomActivityDetailsFeature.Wish,
        CustomActivityDetailsFeature.Wish,
        CustomActivityDetailsFeature.Effect,
        CustomActivityDetailsFeature.State,
        CustomActivityDetailsFeature.News>(
    initialState = state,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        updateCustomActivityUseCase,
        getActivityUseCase,
        createCustomActivityCommentUseCase,
        deleteCustomActivityCommentUseCase,
        getCurrentUserUseCase,
        deleteActivityUseCase
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    // activityId is fixed for the feature's life and drives every load, delete and comment call.
    // The fields from name to comments copy activity and are refreshed together by withActivity.
    // currentUser, the draft, the selected comment and the menu flags change only through their
    // own effects.
    data class State(
        val activityId: String,
        val activity: ActivityEntity? = null,
        val name: String? = null,
        val description: String? = null,
        val activityType: ActivityTypeEntity? = null,
        val dueDate: String? = null,
        val assignedTo: UserEntity? = null,
        val relatedContacts: List<RelatedContactEntity> = emptyList(),
        val relatedDeals: List<DealEntity> = emptyList(),
        val relatedNewDeals: List<NewDealEntity> = emptyList(),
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

    // Because wishToAction is identity, each wish reaches Actor, PostProcessor and NewsPublisher
    // as itself.
    sealed class Wish {
        object LoadActivity : Wish()
        object LoadCurrentUser : Wish()
        class UpdateActivity(val activity: ActivityEntity) : Wish()
        object CloseScreen : Wish()
        object EditActivity : Wish()
        object DeleteActivity : Wish()
        object ShowOptionsMenu : Wish()
        object HideOptionsMenu : Wish()
        /**
         * The time is used only when the activity is not yet completed.
         */
        class CompleteActivity(val completedTime: String) : Wish()
        object MarkActivityAsImportant : Wish()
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

    sealed class Effect {
        object LoadingStarted : Effect()
        class ActivityLoaded(val activity: ActivityEntity) : Effect()
        class ActivitySaved(val activity: ActivityEntity) : Effect()
        object ActivityDeleted : Effect()
        class CurrentUserLoaded(val user: UserEntity) : Effect()
        object OptionsMenuShown : Effect()
        object OptionsMenuHidden : Effect()
        class CommentOptionsMenuShown(val comment: CommentEntity) : Effect()
        object CommentOptionsMenuHidden : Effect()
        class CommentDraftChanged(val commentText: String) : Effect()
        class CommentCreated(val comment: CommentEntity) : Effect()
        class CommentDeleted(val comment: CommentEntity) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        /**
         * Passed to onError in Actor; Reducer only resets error on it.
         */
        object ClearErrors : Effect()
        /**
         * Changes nothing in Reducer but still gives NewsPublisher an effect to run on.
         */
        object NoEffect : Effect()
    }

    // Each news except BackClicked and ActivityDeleted carries data taken from the wish, the
    // effect or activityId in State.
    sealed class News {
        class ActivityLoaded(val activity: ActivityEntity) : News()
        class ActivitySaved(val activity: ActivityEntity) : News()
        object ActivityDeleted : News()
        object BackClicked : News()
        class EditClicked(val activityId: String) : News()
        class ShowContactClicked(val contactId: String) : News()
        class ShowDealClicked(val activityId: String) : News()
        class ShowNewDealClicked(val activityId: String) : News()
    }

    // Both wishes are emitted in this order when the feature is built.
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadActivity, Wish.LoadCurrentUser)
    }

    class Actor(
        private val updateCustomActivityUseCase: UpdateCustomActivityUseCase,
        private val getActivityUseCase: GetActivityUseCase,
        private val createCustomActivityCommentUseCase: CreateCustomActivityCommentUseCase,
        private val deleteCustomActivityCommentUseCase: DeleteCustomActivityCommentUseCase,
        private val getCurrentUserUseCase: GetCurrentUserUseCase,
        private val deleteActivityUseCase: DeleteActivityUseCase
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Each branch returns a stream of effects; after the when, every stream gets the shared
         * error mapping and is observed on the main thread.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                Wish.LoadActivity -> loadActivity(state.activityId)
                // The user result only fills currentUser; Reducer leaves isLoading and error alone
                // for it.
                Wish.LoadCurrentUser -> getCurrentUserUseCase.loadCurrentUser(Effect.NoEffect, Effect::CurrentUserLoaded)
                is Wish.UpdateActivity -> Observable.just<Effect>(Effect.ActivitySaved(wish.activity))
                // deleteDetails receives LoadingStarted and ActivityDeleted. On deletion Reducer
                // only clears isLoading and keeps the loaded activity, so leaving the screen is up
                // to whoever handles the ActivityDeleted news.
                Wish.DeleteActivity -> deleteActivityUseCase.deleteDetails(
                    state.activityId, ActivityType.Custom, Effect.LoadingStarted, Effect.ActivityDeleted
                )
                Wish.ShowOptionsMenu -> Observable.just<Effect>(Effect.OptionsMenuShown)
                Wish.HideOptionsMenu -> Observable.just<Effect>(Effect.OptionsMenuHidden)
                // Completing a completed activity takes the completion back.
                is Wish.CompleteActivity -> updateActivity(
                    state,
                    isImportant = state.isImportant,
                    completedTime = if (state.isCompleted) null else wish.completedTime
                )
                // Flips isImportant and resends the completion time the activity already had. For
                // example, an unstarred completed activity is saved starred with that same
                // completion time. Before the activity loads, updateActivity yields NoEffect.
                Wish.MarkActivityAsImportant -> updateActivity(
                    state,
                    isImportant = !state.isImportant,
                    completedTime = state.activity?.completedTime
                )
                is Wish.ShowCommentOptionsMenu -> Observable.just<Effect>(Effect.CommentOptionsMenuShown(wish.comment))
                Wish.HideCommentOptionsMenu -> Observable.just<Effect>(Effect.CommentOptionsMenuHidden)
                // Only closes the comment menu; selectedComment stays set and no news is published
                // for it.
                Wish.EditComment -> Observable.just<Effect>(Effect.CommentOptionsMenuHidden)
                // Acts on the comment last chosen through ShowCommentOptionsMenu, passed along
                // with CommentOptionsMenuHidden and a CommentDeleted factory.
                Wish.DeleteComment -> deleteComment(
                    state.activityId, state.selectedComment, Effect.CommentOptionsMenuHidden,
                    deleteCustomActivityCommentUseCase::invoke, Effect::CommentDeleted
                )
                is Wish.ChangeCommentDraft -> Observable.just<Effect>(Effect.CommentDraftChanged(wish.commentText))
                is Wish.CreateComment -> createComment(
                    state.activityId, wish.commentText, Effect.NoEffect,
                    createCustomActivityCommentUseCase::invoke, Effect::CommentCreated
                )
                // These change no state; they reach NewsPublisher through NoEffect.
                Wish.CloseScreen,
                Wish.EditActivity,
                is Wish.ShowContact,
                is Wish.ShowDeal,
                is Wish.ShowNewDeal -> noEffect()
            }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * Reducer clears both isLoading and error on ActivityLoaded, so a successful reload wipes
         * an earlier failure.
         */
        private fun loadActivity(activityId: String): Observable<Effect> =
            getActivityUseCase(activityId)
                .map<Effect> { Effect.ActivityLoaded(it) }
                .loadDetails(Effect.LoadingStarted, Effect::ErrorOccurred)

        /**
         * The activity is sent whole, with the changed flag or completion.
         */
        private fun updateActivity(state: State, isImportant: Boolean, completedTime: String?): Observable<Effect> {
            // Nothing is saved before the first load, because every other field comes from the
            // loaded activity.
            val activity = state.activity ?: return noEffect()
            // Only isImportant and completedTime differ from the loaded activity. dueDate is sent
            // from scheduledTime, while withActivity shows agendaTimestamp as dueDate. The saved
            // result comes back as ActivitySaved, with no LoadingStarted before it.
            return updateCustomActivityUseCase(
                activityId = activity.activityId,
                name = activity.name,
                activityType = activity.activityType,
                description = activity.description,
                isImportant = isImportant,
                completedTime = completedTime,
                relatedContacts = activity.relatedContacts,
                relatedDeals = activity.relatedDeals,
                relatedNewDeals = activity.relatedNewDeals,
                tags = activity.tags,
                dueDate = activity.scheduledTime,
                assignedTo = activity.assignedTo
            )
                .toObservable()
                .map<Effect> { Effect.ActivitySaved(it) }
        }

        private fun noEffect(): Observable<Effect> = Observable.just<Effect>(Effect.NoEffect)
    }

    /**
     * Edit and delete close the options sheet.
     */
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        /**
         * Runs after each effect. The optionsMenuVisible check avoids queuing a hide when the
         * sheet is already closed.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? =
            when (wish) {
                Wish.EditActivity,
                Wish.DeleteActivity -> Wish.HideOptionsMenu.takeIf { state.optionsMenuVisible }
                else -> null
            }
    }

    // ActivitySaved keeps any error while ActivityLoaded clears it; both refresh every mirrored
    // field through withActivity.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.ActivityLoaded -> state.withActivity(effect.activity).copy(isLoading = false, error = null)
                is Effect.ActivitySaved -> state.withActivity(effect.activity).copy(isLoading = false)
                // The activity and its fields stay in State after deletion.
                Effect.ActivityDeleted -> state.copy(isLoading = false)
                is Effect.CurrentUserLoaded -> state.copy(currentUser = effect.user)
                Effect.OptionsMenuShown -> state.copy(optionsMenuVisible = true)
                Effect.OptionsMenuHidden -> state.copy(optionsMenuVisible = false)
                is Effect.CommentOptionsMenuShown -> state.copy(
                    commentOptionsMenuVisible = true,
                    selectedComment = effect.comment
                )
                // Hides the menu but keeps selectedComment, which DeleteComment reads later.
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
                Effect.ClearErrors -> state.copy(error = null)
                // Returned unchanged, so a navigation wish leaves State as it was.
                Effect.NoEffect -> state
            }

        /**
         * isCompleted is derived as completedTime != null. comments is replaced by the activity's
         * own list, so every save or reload resets the comment list to the one in that activity.
         */
        private fun State.withActivity(activity: ActivityEntity) = copy(
            activity = activity,
            name = activity.name,
            description = activity.description,
            activityType = activity.activityType,
            dueDate = activity.agendaTimestamp,
            assignedTo = activity.assignedTo,
            relatedContacts = activity.relatedContacts,
            relatedDeals = activity.relatedDeals,
            relatedNewDeals = activity.relatedNewDeals,
            tags = activity.tags,
            isCompleted = activity.completedTime != null,
            isImportant = activity.isImportant,
            comments = activity.comments
        )
    }

    // Effect checks come first, so loads, saves and deletes publish news whatever the wish. For
    // example, MarkActivityAsImportant yields ActivitySaved news, and UpdateActivity republishes
    // its activity the same way.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                effect is Effect.ActivityLoaded -> News.ActivityLoaded(effect.activity)
                effect is Effect.ActivitySaved -> News.ActivitySaved(effect.activity)
                effect is Effect.ActivityDeleted -> News.ActivityDeleted
                // Navigation wishes match on the wish only; each produces a single NoEffect, so
                // each yields one news.
                wish == Wish.CloseScreen -> News.BackClicked
                // The NoEffect check ties EditClicked to that effect, so any other effect from the
                // same wish yields no EditClicked.
                wish == Wish.EditActivity && effect is Effect.NoEffect -> News.EditClicked(state.activityId)
                wish is Wish.ShowContact -> News.ShowContactClicked(wish.contactId)
                wish is Wish.ShowDeal -> News.ShowDealClicked(wish.activityId)
                wish is Wish.ShowNewDeal -> News.ShowNewDealClicked(wish.activityId)
                else -> null
            }
    }
}
