/*
 * Reads the loading flag straight from a view model state.
 */
package com.prilelin.client.features.customactivitydetails

internal object IsLoadingSelector : (CustomActivityDetailsView.ViewModel) -> Boolean {
    override fun invoke(state: CustomActivityDetailsView.ViewModel) = state.isLoading
}
