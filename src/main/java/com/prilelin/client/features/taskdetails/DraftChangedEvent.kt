/*
 * Maps a pair of typed draft text and view model to a CommentDraftChanged event that carries only
 * the text.
 */
package com.prilelin.client.features.taskdetails

object DraftChangedEvent : (Pair<String, TaskDetailsView.ViewModel>) -> TaskDetailsView.UiEvent.CommentDraftChanged {
    override fun invoke(pair: Pair<String, TaskDetailsView.ViewModel>): TaskDetailsView.UiEvent.CommentDraftChanged {
        val (commentDraft, _) = pair
        return TaskDetailsView.UiEvent.CommentDraftChanged(commentDraft)
    }
}
