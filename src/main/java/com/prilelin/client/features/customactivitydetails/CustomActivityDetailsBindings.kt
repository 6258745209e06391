/*
 * Connects the custom activity details feature to its view, to the shared event bus and to the
 * coordinator through MVICore binders. Shared events arriving on inEventId become wishes. Feature
 * news becomes outgoing shared events on outEventId and navigation events. The connections in init
 * are made when the object is built and follow the lifecycle owner. The view connections are made
 * only once setup receives a view: state is mapped to a ViewModel and each UI event to one wish.
 */
package com.prilelin.client.features.customactivitydetails

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.DeleteActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.DeleteContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.errors.DataLoadingError
import com.prilelin.client.features.customactivitydetails.CustomActivityDetailsView.UiEvent
import com.prilelin.client.features.customactivitydetails.CustomActivityDetailsView.ViewModel

/**
 * inEventId names the channel this screen listens on, and outEventId the channel it publishes on;
 * a null outEventId means no shared events are published.
 */
internal class CustomActivityDetailsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: CustomActivityDetailsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    coordinator: Coordinator
) : AndroidBindings<CustomActivityDetailsView>(lifecycleOwner) {
    init {
        // An activity update is applied directly from the event, while a contact update or
        // deletion triggers a full LoadActivity; any other event maps to null and the safe call
        // skips feature.accept.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateActivitySharedEvent -> {
                    CustomActivityDetailsFeature.Wish.UpdateActivity(event.activity)
                }
                is DeleteContactSharedEvent -> CustomActivityDetailsFeature.Wish.LoadActivity
                is UpdateContactSharedEvent -> CustomActivityDetailsFeature.Wish.LoadActivity
                else -> null
            }?.let(feature::accept)
        }

        // Loaded and saved news both publish the same UpdateActivitySharedEvent, so a listener on
        // outEventId gets the current activity after every load or save; a null result here sends
        // nothing.
        binder.bind(feature.news to sharedFeature using {
            when (it) {
                is CustomActivityDetailsFeature.News.ActivityLoaded -> {
                    outEventId?.let { eventId ->
                        UpdateActivitySharedEvent(
                            eventId = eventId,
                            activity = it.activity
                        )
                    }
                }
                is CustomActivityDetailsFeature.News.ActivitySaved -> {
                    outEventId?.let { eventId ->
                        UpdateActivitySharedEvent(
                            eventId = eventId,
                            activity = it.activity
                        )
                    }
                }
                // ActivityDeleted is a singleton news value, so it is matched by equality rather
                // than by type.
                CustomActivityDetailsFeature.News.ActivityDeleted -> {
                    outEventId?.let { eventId ->
                        DeleteActivitySharedEvent(
                            eventId = eventId
                        )
                    }
                }
                else -> null
            }
        })

        // This when has no else branch, so a new news type needs a branch here, while the
        // shared-event mapping above drops unknown news through its else; a deletion navigates
        // back just like the back button.
        binder.bind(feature.news to coordinator using {
            when (it) {
                is CustomActivityDetailsFeature.News.ActivitySaved -> null
                is CustomActivityDetailsFeature.News.ActivityLoaded -> null
                CustomActivityDetailsFeature.News.BackClicked -> CustomActivityDetailsNavigationEvent.BackClicked
                CustomActivityDetailsFeature.News.ActivityDeleted -> CustomActivityDetailsNavigationEvent.BackClicked
                is CustomActivityDetailsFeature.News.EditClicked -> CustomActivityDetailsNavigationEvent.EditClicked(
                    activityId = it.activityId,
                    outEventId = inEventId,
                    inEventId = outEventId
                )
                is CustomActivityDetailsFeature.News.ShowContactClicked -> CustomActivityDetailsNavigationEvent.ShowContactClicked(
                    contactId = it.contactId,
                    outEventId = inEventId
                )
                is CustomActivityDetailsFeature.News.ShowDealClicked -> CustomActivityDetailsNavigationEvent.ShowDealClicked(
                    activityId = it.activityId
                )
                is CustomActivityDetailsFeature.News.ShowNewDealClicked -> CustomActivityDetailsNavigationEvent.ShowNewDealClicked(
                    activityId = it.activityId
                )
            }
        })
    }

    /**
     * Called by the host fragment with its view, after the init connections already exist.
     */
    override fun setup(view: CustomActivityDetailsView) = with(binder) {
        // Nullable strings become empty strings, and a null currentUser gives an empty name,
        // avatar and id. isLoadingError is true only for a DataLoadingError; any other error still
        // reaches the view through error.
        bind(feature to view using { it ->
            ViewModel(
                name = it.name.orEmpty(),
                description = it.description.orEmpty(),
                activityType = it.activityType,
                dueDate = it.dueDate.orEmpty(),
                assignedTo = it.assignedTo,
                relatedContacts = it.relatedContacts,
                relatedDeals = it.relatedDeals,
                relatedNewDeals = it.relatedNewDeals,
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
                isLoadingError = it.error != null && it.error is DataLoadingError,
                error = it.error
            )
        })

        // Each UI event maps to exactly one wish. EditCommentClicked and DeleteCommentClicked
        // carry no comment; only CommentOptionsMenuClicked passes one to the feature.
        bind(view to feature using {
            when (it) {
                UiEvent.BackClicked -> CustomActivityDetailsFeature.Wish.CloseScreen
                UiEvent.EditClicked -> CustomActivityDetailsFeature.Wish.EditActivity
                UiEvent.DeleteClicked -> CustomActivityDetailsFeature.Wish.DeleteActivity
                UiEvent.OptionsMenuClicked -> CustomActivityDetailsFeature.Wish.ShowOptionsMenu
                UiEvent.OptionsMenuCanceled -> CustomActivityDetailsFeature.Wish.HideOptionsMenu
                is UiEvent.CompleteClicked -> CustomActivityDetailsFeature.Wish.CompleteActivity(
                    completedTime = it.completedTime
                )
                UiEvent.ImportantClicked -> CustomActivityDetailsFeature.Wish.MarkActivityAsImportant
                is UiEvent.CommentOptionsMenuClicked -> CustomActivityDetailsFeature.Wish.ShowCommentOptionsMenu(
                    comment = it.comment
                )
                UiEvent.CommentOptionsMenuCanceled -> CustomActivityDetailsFeature.Wish.HideCommentOptionsMenu
                UiEvent.EditCommentClicked -> CustomActivityDetailsFeature.Wish.EditComment
                UiEvent.DeleteCommentClicked -> CustomActivityDetailsFeature.Wish.DeleteComment
                is UiEvent.CommentDraftChanged -> CustomActivityDetailsFeature.Wish.ChangeCommentDraft(
                    commentText = it.commentText
                )
                is UiEvent.SendCommentClicked -> CustomActivityDetailsFeature.Wish.CreateComment(
                    commentText = it.commentText
                )
                is UiEvent.ShowContactClicked -> CustomActivityDetailsFeature.Wish.ShowContact(
                    contactId = it.contactId
                )
                is UiEvent.ShowDealClicked -> CustomActivityDetailsFeature.Wish.ShowDeal(
                    activityId = it.activityId
                )
                is UiEvent.ShowNewDealClicked -> CustomActivityDetailsFeature.Wish.ShowNewDeal(
                    activityId = it.activityId
                )
            }
        })
    }
}
