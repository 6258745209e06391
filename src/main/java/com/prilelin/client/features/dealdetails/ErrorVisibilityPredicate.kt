/*
 * True only when loading has finished and a loading error is flagged, so a model that is still
 * loading hides the error.
 */
package com.prilelin.client.features.dealdetails

internal object ErrorVisibilityPredicate : Function1<DealDetailsView.ViewModel, Boolean> {

    override fun invoke(it: DealDetailsView.ViewModel): Boolean = !it.isLoading && it.isLoadingError
}
