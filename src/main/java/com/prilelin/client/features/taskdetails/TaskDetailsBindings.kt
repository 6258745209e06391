/*
 * Routes traffic around TaskDetailsFeature. The init block runs at construction and is not tied to
 * a view: it turns shared events received under inEventId into wishes, and it turns news into
 * shared events under outEventId and into navigation events for the coordinator. setup then adds
 * the two view bindings, state to ViewModel and UiEvent to wish. Null results of the mappers are
 * dropped, so an unmatched event or news sends nothing.
 */
package com.prilelin.client.features.taskdetails

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.DeleteActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.DeleteContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateTaskSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.errors.DataLoadingError
import com.prilelin.client.features.taskdetails.TaskDetailsView.UiEvent

/**
 * Connects the feature to the view, to other screens through the shared event bus, and to
 * navigation.
 */
internal class TaskDetailsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: TaskDetailsFeature,
    originFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    coordinator: Coordinator
) : AndroidBindings<TaskDetailsView>(lifecycleOwner) {

    /**
     * The listener passes the event to the feature only when the when yields a wish; other event
     * types are ignored.
     */
    init {
        // An updated task is applied as it comes; a contact change reloads the task, whose
        // related contacts may be stale.
        originFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateTaskSharedEvent -> TaskDetailsFeature.Wish.UpdateTask(event.task)
                is DeleteContactSharedEvent,
                is UpdateContactSharedEvent -> TaskDetailsFeature.Wish.LoadTask
                else -> null
            }?.let { feature.accept(it) }
        }

        // Nothing is published when outEventId is null.
        binder.bind(feature.news to originFeature using {
            // Task loads and saves both go out as UpdateTaskSharedEvent, so other screens receive
            // the task as first loaded and after each change; a deletion goes out as
            // DeleteActivitySharedEvent.
            when (it) {
                is TaskDetailsFeature.News.TaskLoaded ->
                    outEventId?.let { eventId -> UpdateTaskSharedEvent(eventId, it.task) }
                is TaskDetailsFeature.News.TaskSaved ->
                    outEventId?.let { eventId -> UpdateTaskSharedEvent(eventId, it.task) }
                is TaskDetailsFeature.News.TaskDeleted ->
                    outEventId?.let { eventId -> DeleteActivitySharedEvent(eventId) }
                else -> null
            }
        })

        // The when covers every News type without an else, so a new News type needs a branch here;
        // TaskLoaded and TaskSaved give null and cause no navigation.
        binder.bind(feature.news to coordinator using {
            when (it) {
                is TaskDetailsFeature.News.BackClicked ->
                    TaskDetailsNavigationEvent.BackClicked
                // After a delete the screen closes, as it does for a back press.
                is TaskDetailsFeature.News.TaskDeleted ->
                    TaskDetailsNavigationEvent.BackClicked
                is TaskDetailsFeature.News.EditClicked ->
                    TaskDetailsNavigationEvent.EditClicked(it.activityId, inEventId, outEventId)
                is TaskDetailsFeature.News.ShowContactClicked ->
                    TaskDetailsNavigationEvent.ShowContactClicked(it.contactId, inEventId)
                is TaskDetailsFeature.News.ShowDealClicked ->
                    TaskDetailsNavigationEvent.ShowDealClicked(it.activityId)
                is TaskDetailsFeature.News.ShowNewDealClicked ->
                    TaskDetailsNavigationEvent.ShowNewDealClicked(it.activityId)
                is TaskDetailsFeature.News.TaskLoaded -> null
                is TaskDetailsFeature.News.TaskSaved -> null
            }
        })
    }

    /**
     * Nullable strings reach the view as empty strings, and a null currentUser gives an empty
     * name, avatar and id alike.
     */
    override fun setup(view: TaskDetailsView) {
        binder.bind(feature to view using {
            // isLoadingError is true only for a DataLoadingError, while error carries any
            // throwable, so an error of another type leaves error set and isLoadingError false.
            TaskDetailsView.ViewModel(
                name = it.name.orEmpty(),
                description = it.description.orEmpty(),
                dueDate = it.dueDate,
                assignedTo = it.assignedTo,
                relatedContacts = it.relatedContacts,
                deals = it.deals,
                newDeals = it.newDeals,
                tags = it.tags,
                isCompleted = it.isCompleted,
                isImportant = it.isImportant,
                comments = it.comments,
                commentDraft = it.commentDraft.orEmpty(),
                currentUserName = it.currentUser?.fullName.orEmpty(),
                currentUserAvatar = it.currentUser?.avatarUrl.orEmpty(),
                currentUserId = it.currentUser?.userId.orEmpty(),
                optionsMenuVisible = it.optionsMenuVisible,
                commentOptionsMenuVisible = it.commentOptionsMenuVisible,
                isLoading = it.isLoading,
                isLoadingError = it.error is DataLoadingError,
                error = it.error
            )
        })
        // Every UiEvent maps to exactly one wish and the when has no else, so a new UiEvent type
        // must get a branch here.
        binder.bind(view to feature using {
            when (it) {
                // CloseScreen comes back as News.BackClicked, which the coordinator binding above
                // turns into navigation.
                UiEvent.BackClicked -> TaskDetailsFeature.Wish.CloseScreen
                // EditTask changes no state; it surfaces as News.EditClicked carrying the activity
                // id.
                UiEvent.EditClicked -> TaskDetailsFeature.Wish.EditTask
                UiEvent.DeleteClicked -> TaskDetailsFeature.Wish.DeleteTask
                UiEvent.OptionsMenuClicked -> TaskDetailsFeature.Wish.ShowOptionsMenu
                UiEvent.OptionsMenuCanceled -> TaskDetailsFeature.Wish.HideOptionsMenu
                is UiEvent.CompleteClicked -> TaskDetailsFeature.Wish.CompleteTask(it.completedTime)
                // The feature flips importance from its own state, so the event carries no value.
                UiEvent.ImportantClicked -> TaskDetailsFeature.Wish.MarkTaskAsImportant
                is UiEvent.CommentOptionsMenuClicked -> TaskDetailsFeature.Wish.ShowCommentOptionsMenu(it.comment)
                UiEvent.CommentOptionsMenuCanceled -> TaskDetailsFeature.Wish.HideCommentOptionsMenu
                // EditComment only closes the comment sheet in the feature.
                UiEvent.EditCommentClicked -> TaskDetailsFeature.Wish.EditComment
                UiEvent.DeleteCommentClicked -> TaskDetailsFeature.Wish.DeleteComment
                is UiEvent.CommentDraftChanged -> TaskDetailsFeature.Wish.ChangeCommentDraft(it.commentText)
                is UiEvent.SendCommentClicked -> TaskDetailsFeature.Wish.CreateComment(it.commentText)
                is UiEvent.ShowContactClicked -> TaskDetailsFeature.Wish.ShowContact(it.contactId)
                is UiEvent.ShowDealClicked -> TaskDetailsFeature.Wish.ShowDeal(it.activityId)
                is UiEvent.ShowNewDealClicked -> TaskDetailsFeature.Wish.ShowNewDeal(it.activityId)
            }
        })
    }
}
