/*
 * Turns a pair of draft text and view model state into a CommentDraftChanged event carrying the
 * text; the state half is not used.
 */
package com.prilelin.client.features.customactivitydetails

internal object CommentDraftChangedMapper : (Pair<String?, CustomActivityDetailsView.ViewModel>) -> CustomActivityDetailsView.UiEvent.CommentDraftChanged {
    override fun invoke(it: Pair<String?, CustomActivityDetailsView.ViewModel>): CustomActivityDetailsView.UiEvent.CommentDraftChanged {
        // The !! throws if the draft text is null.
        return CustomActivityDetailsView.UiEvent.CommentDraftChanged(it.first!!)
    }
}
