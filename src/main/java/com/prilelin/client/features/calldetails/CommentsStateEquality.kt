package com.prilelin.client.features.calldetails

import kotlinx.collections.equalTo

/**
 * Compares two states of ViewModel for equality in the fields that are displayed in the user comments.
 */
object CommentsStateEquality : (CallDetailsView.ViewModel, CallDetailsView.ViewModel) -> Boolean {
    /**
     * Only the comment lists are compared; draft or loading changes count as equal.
     */
    override fun invoke(state: CallDetailsView.ViewModel, newState: CallDetailsView.ViewModel) =
        state.comments.equalTo(newState.comments)
}
