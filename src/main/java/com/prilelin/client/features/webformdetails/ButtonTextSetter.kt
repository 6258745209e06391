/*
 * Writes each received character sequence into the wrapped button's text, replacing what it
 * showed.
 */
package com.prilelin.client.features.webformdetails

import android.widget.Button

class ButtonTextSetter(
  private val button: Button
) : (CharSequence) -> Unit {

  override fun invoke(value: CharSequence) {
    button.text = value
  }
}
