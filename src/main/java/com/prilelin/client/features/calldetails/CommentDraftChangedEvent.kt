package com.prilelin.client.features.calldetails

/**
 * Converts changed comment text to the comment draft changed ui event.
 */
object CommentDraftChangedEvent : (Pair<String, CallDetailsView.ViewModel>) -> CallDetailsView.UiEvent.CommentDraftChanged {
    /**
     * Only the typed text is carried over; the model in second is ignored.
     */
    override fun invoke(pair: Pair<String, CallDetailsView.ViewModel>) =
        CallDetailsView.UiEvent.CommentDraftChanged(pair.first)
}
