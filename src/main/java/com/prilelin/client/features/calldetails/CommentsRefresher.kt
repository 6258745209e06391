/*
 * Runnable, posted by CommentsListUpdater, that pushes the comments and current user id of the
 * state captured at construction into the comments view.
 */
package com.prilelin.client.features.calldetails

import com.prilelin.client.common.platform.ui.CommentsView

internal class CommentsRefresher(
    private val commentsView: CommentsView,
    private val state: CallDetailsView.ViewModel,
    private val detailsView: CallDetailsView
    ) : Runnable {
    override fun run() {
        with(state) {
            commentsView.setComments(comments, currentUserId, CommentMenuClickHandler(detailsView))
        }
    }
}
