/*
 * Runnable that pushes a view model's comments and current user id into the CommentsView, using
 * the model fixed when it was built.
 */
package com.prilelin.client.features.taskdetails

import com.prilelin.client.common.platform.ui.CommentsView

class SetCommentsRunnable(
    private val commentsView: CommentsView,
    private val viewModel: TaskDetailsView.ViewModel,
    private val taskDetailsView: TaskDetailsView
) : Runnable {
    override fun run() {
        commentsView.setComments(
            comments = viewModel.comments,
            currentUserId = viewModel.currentUserId,
            commentOptionsClickLister = CommentOptionsMenuHandler(taskDetailsView)
        )
    }
}
