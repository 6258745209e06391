/*
 * Decides from the view model whether the empty state applies: true only when loading has finished
 * and the responses list is empty.
 */
package com.prilelin.client.features.webformdetails

object IsEmptyResponsesState :
    (WebformDetailsView.ViewModel) -> Boolean {

    override fun invoke(it: WebformDetailsView.ViewModel): Boolean {
        return !it.isLoading && it.responses.isEmpty()
    }
}
