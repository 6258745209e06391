/*
 * Shows progress exactly while the view model reports loading.
 */
package com.prilelin.client.features.dealdetails

internal object ProgressVisibilityPredicate : Function1<DealDetailsView.ViewModel, Boolean> {

    override fun invoke(it: DealDetailsView.ViewModel): Boolean = it.isLoading
}
