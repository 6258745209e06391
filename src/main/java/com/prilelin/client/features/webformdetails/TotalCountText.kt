/*
 * Renders the webform's response count from the view model as decimal text.
 */
package com.prilelin.client.features.webformdetails

internal object TotalCountText : Function1<WebformDetailsView.ViewModel, String>{
    override fun invoke(it: WebformDetailsView.ViewModel) = it.webform.statistics.responsesCount.toString()
}
