/*
 * Compares two view models only by their responses lists using equalTo, returning true when the
 * lists match; changes to any other field do not affect the result.
 */
package com.prilelin.client.features.webformdetails

import kotlinx.collections.equalTo

object ResponsesUnchanged :
    (
        WebformDetailsView.ViewModel,
        WebformDetailsView.ViewModel
    ) -> Boolean {

    override fun invoke(
        currentState: WebformDetailsView.ViewModel,
        newState: WebformDetailsView.ViewModel
    ): Boolean {
        return currentState.responses.equalTo(newState.responses)
    }
}
