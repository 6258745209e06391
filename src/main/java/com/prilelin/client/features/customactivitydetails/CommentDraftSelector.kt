/*
 * Reads the comment draft string out of a view model state, unchanged.
 */
package com.prilelin.client.features.customactivitydetails

internal object CommentDraftSelector : (CustomActivityDetailsView.ViewModel) -> String {
    override fun invoke(state: CustomActivityDetailsView.ViewModel): String {
        return state.commentDraft
    }
}
