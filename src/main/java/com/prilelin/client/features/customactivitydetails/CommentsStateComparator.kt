/*
 * Decides whether two states hold the same comment list.
 */
package com.prilelin.client.features.customactivitydetails

internal object CommentsStateComparator : (CustomActivityDetailsView.ViewModel, CustomActivityDetailsView.ViewModel) -> Boolean {
    override fun invoke(state: CustomActivityDetailsView.ViewModel, newState: CustomActivityDetailsView.ViewModel): Boolean {
        // Size and containsAll are checked first; the final list equality also requires the same
        // order, so a reordered list counts as changed.
        return state.comments.size == newState.comments.size
                && state.comments.containsAll(newState.comments)
                && state.comments == newState.comments
    }
}
