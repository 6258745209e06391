/*
 * Renders a state's comments into a comments view and sends each comment's options-menu click back
 * through the details view's UI events.
 */
package com.prilelin.client.features.customactivitydetails

import com.prilelin.client.common.platform.ui.CommentsView

internal class CommentsUpdater(private val activityView: CustomActivityDetailsView, private val commentsView: CommentsView) :
    (CustomActivityDetailsView.ViewModel) -> Unit {
    override fun invoke(state: CustomActivityDetailsView.ViewModel) {
        // Posting onto the form view runs the update later from that view's message queue instead
        // of inline.
        activityView.formView.post {
            commentsView.setComments(state.comments, state.currentUserId) {
                activityView.uiEvents.accept(CustomActivityDetailsView.UiEvent.CommentOptionsMenuClicked(it))
            }
        }
    }
}
