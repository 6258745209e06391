package com.prilelin.client.features.calldetails

/**
 * Reads comment draft from state model.
 */
object CommentDraftSelector : (CallDetailsView.ViewModel) -> String {
    /**
     * Returns the stored draft as is, including an empty one.
     */
    override fun invoke(model: CallDetailsView.ViewModel) =
        model.commentDraft
}
