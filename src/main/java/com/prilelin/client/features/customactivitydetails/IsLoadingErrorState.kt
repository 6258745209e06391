/*
 * True only when loading has finished and the view model reports a loading error.
 */
package com.prilelin.client.features.customactivitydetails

private object IsLoadingErrorState : (CustomActivityDetailsView.ViewModel) -> Boolean {

    override fun invoke(it: CustomActivityDetailsView.ViewModel) = !it.isLoading && it.isLoadingError
}
