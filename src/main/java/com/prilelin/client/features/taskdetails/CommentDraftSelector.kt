/*
 * Reads the comment draft text out of a task-details view model.
 */
package com.prilelin.client.features.taskdetails

object CommentDraftSelector : (TaskDetailsView.ViewModel) -> String {
    override fun invoke(viewModel: TaskDetailsView.ViewModel): String {
        return viewModel.commentDraft
    }
}
