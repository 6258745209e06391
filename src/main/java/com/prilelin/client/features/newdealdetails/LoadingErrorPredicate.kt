/*
 * Holds true only once loading has finished and a loading error is flagged.
 */
package com.prilelin.client.features.newdealdetails

internal object LoadingErrorPredicate: (NewDealDetailsView.ViewModel)->Boolean{
    override fun invoke(it: NewDealDetailsView.ViewModel) =
        !it.isLoading && it.isLoadingError
}
