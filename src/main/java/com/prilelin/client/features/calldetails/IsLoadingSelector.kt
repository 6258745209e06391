package com.prilelin.client.features.calldetails

/**
 * Reads "isLoading" flag from state model.
 */
object IsLoadingSelector : (CallDetailsView.ViewModel) -> Boolean {
    /**
     * Error state is not considered; IsErrorWithoutLoading combines both flags.
     */
    override fun invoke(model: CallDetailsView.ViewModel) = model.isLoading
}
