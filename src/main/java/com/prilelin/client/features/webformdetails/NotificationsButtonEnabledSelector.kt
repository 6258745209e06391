/*
 * Extracts only the notificationsButtonEnabled flag from the view state, ignoring all other
 * fields.
 */
package com.prilelin.client.features.webformdetails

object NotificationsButtonEnabledSelector : (WebformDetailsView.ViewModel) -> Boolean {

  override fun invoke(state: WebformDetailsView.ViewModel) = state.notificationsButtonEnabled
}
