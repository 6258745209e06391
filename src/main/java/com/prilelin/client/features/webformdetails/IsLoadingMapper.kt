/*
 * Reads the loading flag out of a details view model.
 */
package com.prilelin.client.features.webformdetails

internal object IsLoadingMapper : Function1<WebformDetailsView.ViewModel, Boolean>{
    override fun invoke(it: WebformDetailsView.ViewModel) = it.isLoading
}
