package com.prilelin.client.features.calldetails

/**
 * Reads "isLoading" and "isLoadingError" flag from state model.
 */
object IsErrorWithoutLoading: (CallDetailsView.ViewModel) -> Boolean {
    /**
     * An error flag is ignored while a load is still in progress.
     */
    override fun invoke(model: CallDetailsView.ViewModel) = !model.isLoading && model.isLoadingError
}
