/*
 * True only when loading has finished and the view model still flags a loading error.
 */
package com.prilelin.client.features.eventdetails

import com.prilelin.client.features.eventdetails.EventDetailsView.ViewModel

object ErrorLoadingPredicate : (ViewModel) -> Boolean {
    override fun invoke(viewModel: ViewModel) = !viewModel.isLoading && viewModel.isLoadingError
}
