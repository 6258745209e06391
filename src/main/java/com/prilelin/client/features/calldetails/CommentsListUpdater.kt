package com.prilelin.client.features.calldetails

import com.prilelin.client.common.platform.ui.CommentsView

/**
 * Updates list of comments in [commentsView] to display all user comments specified in view model.
 */
internal class CommentsListUpdater(
    private val detailsView: CallDetailsView,
    private val commentsView: CommentsView)
        : (CallDetailsView.ViewModel) -> Unit {
    override fun invoke(model: CallDetailsView.ViewModel) {
        // Deferred via post so setComments runs later on the UI thread; each call posts its own
        // snapshot.
        detailsView.formView.post(CommentsRefresher(commentsView, model, detailsView))
    }
}
