package com.prilelin.client.features.calldetails

/**
 * Compares comment draft from state with actual draft in EditText.
 */
object CommentDraftDiffers : (Pair<String, CallDetailsView.ViewModel>) -> Boolean {
    /**
     * first holds the typed text; true only when it no longer matches the stored draft.
     */
    override fun invoke(pair: Pair<String, CallDetailsView.ViewModel>) =
        pair.first != pair.second.commentDraft
}
