/*
 * True when the typed draft differs from the draft already stored in the view model; typed "hi"
 * against stored "hi" gives false.
 */
package com.prilelin.client.features.taskdetails

object DraftDiffersFromCommentDraft : (Pair<String, TaskDetailsView.ViewModel>) -> Boolean {
    override fun invoke(pair: Pair<String, TaskDetailsView.ViewModel>): Boolean {
        val (commentDraft, viewModel) = pair
        return commentDraft != viewModel.commentDraft
    }
}
