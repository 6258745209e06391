/*
 * Chooses the notifications button label, using the button's context to resolve the string.
 */
package com.prilelin.client.features.webformdetails

import android.widget.Button

import com.prilelin.client.common.R

class NotificationsLabelMapper(
  private val button: Button
) : (WebformDetailsView.ViewModel) -> String {

  override fun invoke(state: WebformDetailsView.ViewModel) = with(button) {
    // The label names the opposite action: enabled notifications show the disable text.
    context.getString(
      if (state.notificationsEnabled) R.string.disable_notifications else R.string.enable_notifications
    )
  }
}
