/*
 * Reads the webform name from the view model, giving an empty string when no name is available.
 */
package com.prilelin.client.features.webformdetails

object WebformNameSelector : (WebformDetailsView.ViewModel) -> String {

    override fun invoke(it: WebformDetailsView.ViewModel): String {
        return it.webform.details?.name ?: ""
    }
}
