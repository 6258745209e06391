/*
 * True only after loading has finished with the error flag set; isLoading true gives false even
 * when isLoadingError is true.
 */
package com.prilelin.client.features.taskdetails

object IsLoadedWithError : (TaskDetailsView.ViewModel) -> Boolean {
    operator override fun invoke(state: TaskDetailsView.ViewModel): Boolean {
        return (!state.isLoading)
                && state.isLoadingError
    }
}
