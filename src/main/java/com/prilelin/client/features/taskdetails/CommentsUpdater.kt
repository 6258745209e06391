/*
 * Refreshes the comments list by posting a SetCommentsRunnable, built from the given view model,
 * to the form view.
 */
package com.prilelin.client.features.taskdetails

import com.prilelin.client.common.platform.ui.CommentsView

class CommentsUpdater(
    private val taskDetailsView: TaskDetailsView,
    private val commentsView: CommentsView
) : (TaskDetailsView.ViewModel) -> Unit {
    override fun invoke(viewModel: TaskDetailsView.ViewModel) {
        // View.post runs the runnable later on the UI thread, so setComments happens after this
        // call returns and uses the model captured here.
        taskDetailsView.formView.post(SetCommentsRunnable(commentsView, viewModel, taskDetailsView))
    }
}
