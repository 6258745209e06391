/*
 * True when the state holds at least one report, otherwise false.
 */
package com.prilelin.client.features.webformdetails

object HasReportsPredicate : (WebformDetailsView.ViewModel) -> Boolean {

  override fun invoke(state: WebformDetailsView.ViewModel) = state.reports.isNotEmpty()
}
