/*
 * Lets a view model through only when loading has finished and a loading error is flagged.
 */
package com.prilelin.client.features.threaddetails

internal object LoadingErrorFilter : (ThreadDetailsView.ViewModel) -> Boolean {

    override fun invoke(viewModel: ThreadDetailsView.ViewModel): Boolean {
        return (!viewModel.isLoading && viewModel.isLoadingError)
    }
}
