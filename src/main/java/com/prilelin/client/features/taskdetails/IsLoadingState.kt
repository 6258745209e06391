/*
 * Reads the loading flag from the view model.
 */
package com.prilelin.client.features.taskdetails

object IsLoadingState : (TaskDetailsView.ViewModel) -> Boolean {
    override fun invoke(state: TaskDetailsView.ViewModel): Boolean {
        return state.isLoading
    }
}
