/*
 * Compares two view states by their reports lists only, via the equalTo extension, ignoring every
 * other field.
 */
package com.prilelin.client.features.webformdetails

import kotlinx.collections.equalTo

object ReportsEqualityChecker : (WebformDetailsView.ViewModel, WebformDetailsView.ViewModel) -> Boolean {

  override fun invoke(state: WebformDetailsView.ViewModel, newState: WebformDetailsView.ViewModel) =
    state.reports.equalTo(newState.reports)
}
