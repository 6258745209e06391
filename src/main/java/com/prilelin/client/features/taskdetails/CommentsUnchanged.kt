/*
 * True when two view models hold equal comment collections.
 */
package com.prilelin.client.features.taskdetails

object CommentsUnchanged : (TaskDetailsView.ViewModel, TaskDetailsView.ViewModel) -> Boolean {
    override fun invoke(state: TaskDetailsView.ViewModel, newState: TaskDetailsView.ViewModel): Boolean {
        // The size check runs first, so collections of different length are rejected before any
        // element is scanned.
        return (state.comments.size == newState.comments.size)
                && (state.comments.containsAll(newState.comments))
                && (state.comments == newState.comments)
    }
}
