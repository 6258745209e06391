/*
 * Turns the webform's new-response count from the view model's statistics into its decimal string,
 * so 3 becomes "3".
 */
package com.prilelin.client.features.webformdetails

object NewResponsesCountText : (WebformDetailsView.ViewModel) -> String {

    override fun invoke(it: WebformDetailsView.ViewModel): String {
        return it.webform.statistics.newResponsesCount.toString()
    }
}
