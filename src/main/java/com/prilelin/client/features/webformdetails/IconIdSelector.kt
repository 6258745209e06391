/*
 * Reads the webform details' icon id, giving an empty string instead of null when details are
 * absent.
 */
package com.prilelin.client.features.webformdetails

object IconIdSelector : (WebformDetailsView.ViewModel) -> String {

  override fun invoke(state: WebformDetailsView.ViewModel) = state.webform.details?.iconId.orEmpty()
}
