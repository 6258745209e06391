/*
 * Connects the call details screen's feature, view, shared event bus and navigation coordinator.
 * Events arriving on the bus under inEventId become feature wishes. The feature's news fans out
 * twice: to the bus under outEventId, so the opening screen can follow call changes, and to the
 * coordinator as navigation. Once setup receives the view, feature state flows into the view model
 * and UI events flow back as wishes.
 */
package com.prilelin.client.features.calldetails

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.DeleteActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.DeleteContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateCallSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.errors.DataLoadingError

/**
 * inEventId is the id this screen listens on and hands to the screens it opens; outEventId is
 * where this screen reports call changes, and when it is null nothing is published.
 */
internal class CallDetailsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: CallDetailsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    coordinator: Coordinator
) : AndroidBindings<CallDetailsView>(lifecycleOwner) {

    init {
        // The listener is tied to lifecycleOwner. An updated call is applied directly, while any
        // contact update or deletion triggers a full reload, since linked contacts shown here may
        // have changed; any other event maps to null and is skipped.
        sharedFeature.setSharedEventListener(
            inEventId,
            lifecycleOwner
        ) { _, event ->
            when (event) {
                is UpdateCallSharedEvent ->
                    CallDetailsFeature.Wish.UpdateCall(event.call)
                is DeleteContactSharedEvent,
                is UpdateContactSharedEvent ->
                    CallDetailsFeature.Wish.LoadCall
                else -> null
            }?.let { feature.accept(it) }
        }

        // A loaded call is published as well as a saved one, so the opener receives fresh data
        // even when nothing was edited. With outEventId null, every branch returns null and
        // nothing is sent.
        binder.bind(feature.news to sharedFeature using {
            when (it) {
                is CallDetailsFeature.News.CallLoaded ->
                    outEventId?.let { eventId -> UpdateCallSharedEvent(eventId, it.call) }
                is CallDetailsFeature.News.CallSaved ->
                    outEventId?.let { eventId -> UpdateCallSharedEvent(eventId, it.call) }
                is CallDetailsFeature.News.CallDeleted ->
                    outEventId?.let { eventId -> DeleteActivitySharedEvent(eventId) }
                else -> null
            }
        })

        // The branch list is exhaustive with no else, so a new News subtype will not compile until
        // it is handled here. CallDeleted navigates back, closing the screen once the call is
        // gone. Edit and contact screens receive inEventId so their changes come back to the
        // listener above.
        binder.bind(feature.news to coordinator using {
            when (it) {
                is CallDetailsFeature.News.BackClicked ->
                    CallDetailsNavigationEvent.BackClicked
                is CallDetailsFeature.News.EditClicked ->
                    CallDetailsNavigationEvent.EditClicked(it.activityId, inEventId, outEventId)
                is CallDetailsFeature.News.CallDeleted ->
                    CallDetailsNavigationEvent.BackClicked
                is CallDetailsFeature.News.ShowContactClicked ->
                    CallDetailsNavigationEvent.ShowContactClicked(it.contactId, inEventId)
                is CallDetailsFeature.News.ShowDealClicked ->
                    CallDetailsNavigationEvent.ShowDealClicked(it.activityId)
                is CallDetailsFeature.News.ShowNewDealClicked ->
                    CallDetailsNavigationEvent.ShowNewDealClicked(it.activityId)
                is CallDetailsFeature.News.LogCallClicked ->
                    CallDetailsNavigationEvent.LogCallClicked(it.phoneNumber, it.contact)
                is CallDetailsFeature.News.CallLoaded ->
                    null
                is CallDetailsFeature.News.CallSaved ->
                    null
            }
        })
    }

    /**
     * Called by the fragment in onCreate; the view is not available when the constructor's
     * bindings are made.
     */
    override fun setup(view: CallDetailsView) {
        binder.bind(feature to view using {
            // Nullable text fields become empty strings and a missing duration becomes 0, so the
            // view never receives nulls for those fields.
            CallDetailsView.ViewModel(
                it.name.orEmpty(),
                it.description.orEmpty(),
                it.dueDate.orEmpty(),
                it.duration ?: 0,
                it.phoneNumber.orEmpty(),
                it.resolution,
                it.assignedTo,
                it.relatedContacts,
                it.deals,
                it.newDeals,
                it.tags,
                it.isCompleted,
                it.isImportant,
                it.comments,
                it.commentDraft.orEmpty(),
                it.currentUser?.fullName.orEmpty(),
                it.currentUser?.avatarUrl.orEmpty(),
                it.currentUser?.userId.orEmpty(),
                it.optionsMenuVisible,
                it.commentOptionsMenuVisible,
                it.isLoading,
                it.error is DataLoadingError && it.error != null,
                it.error
            )
        })
        binder.bind(view to feature using {
            // Each UI event maps to exactly one wish. The when has no else, so a new UiEvent must
            // be mapped here.
            when (it) {
                is CallDetailsView.UiEvent.BackClicked -> CallDetailsFeature.Wish.CloseScreen
                is CallDetailsView.UiEvent.EditClicked -> CallDetailsFeature.Wish.EditCall
                is CallDetailsView.UiEvent.DeleteClicked -> CallDetailsFeature.Wish.DeleteCall
                is CallDetailsView.UiEvent.OptionsMenuClicked -> CallDetailsFeature.Wish.ShowOptionsMenu
                is CallDetailsView.UiEvent.OptionsMenuCanceled -> CallDetailsFeature.Wish.HideOptionsMenu
                is CallDetailsView.UiEvent.CompleteClicked -> CallDetailsFeature.Wish.CompleteCall(it.completedTime)
                is CallDetailsView.UiEvent.ImportantClicked -> CallDetailsFeature.Wish.MarkCallAsImportant
                is CallDetailsView.UiEvent.CommentOptionsMenuClicked -> CallDetailsFeature.Wish.ShowCommentOptionsMenu(
                    it.comment
                )
                is CallDetailsView.UiEvent.CommentOptionsMenuCanceled -> CallDetailsFeature.Wish.HideCommentOptionsMenu
                is CallDetailsView.UiEvent.DeleteCommentClicked -> CallDetailsFeature.Wish.DeleteComment
                is CallDetailsView.UiEvent.EditCommentClicked -> CallDetailsFeature.Wish.EditComment
                is CallDetailsView.UiEvent.CommentDraftChanged -> CallDetailsFeature.Wish.ChangeCommentDraft(
                    it.commentText
                )
                is CallDetailsView.UiEvent.SendCommentClicked -> CallDetailsFeature.Wish.CreateComment(it.commentText)
                is CallDetailsView.UiEvent.ShowContactClicked -> CallDetailsFeature.Wish.ShowContact(it.contactId)
                is CallDetailsView.UiEvent.ShowDealClicked -> CallDetailsFeature.Wish.ShowDeal(it.activityId)
                is CallDetailsView.UiEvent.ShowNewDealClicked -> CallDetailsFeature.Wish.ShowNewDeal(it.activityId)
                is CallDetailsView.UiEvent.PhoneNumberClicked -> CallDetailsFeature.Wish.CallPhoneNumber(it.phoneNumber)
            }
        })
    }
}
