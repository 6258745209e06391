/*
 * Styles a button from one Boolean, switching clickability, start icon and text color together.
 */
package com.prilelin.client.features.webformdetails

import android.widget.Button

import androidx.core.content.ContextCompat

import com.prilelin.client.common.R

class NotificationsButtonStyler(
  private val button: Button
) : (Boolean) -> Unit {

  override fun invoke(enabled: Boolean) {
    with(button) {
      // Clickability is toggled rather than isEnabled, so the view's enabled state is left
      // untouched.
      isClickable = enabled

      // Only the start slot gets a drawable; the other three slots are cleared to null.
      setCompoundDrawablesRelativeWithIntrinsicBounds(
        ContextCompat.getDrawable(
          context,
          if (enabled) {
            R.drawable.ic_notification_blue
          } else {
            R.drawable.ic_notification_blue_80
          }
        ),
        null,
        null,
        null
      )

      // When disabled, the text color switches to the _80 variant, matching the icon.
      setTextColor(
        ContextCompat.getColor(
          context,
          if (enabled) {
            R.color.cpv_text_action
          } else {
            R.color.cpv_text_action_80
          }
        )
      )
    }
  }
}
