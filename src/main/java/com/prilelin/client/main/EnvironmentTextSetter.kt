/*
 * Writes the given label into the wrapped text view as its text.
 */
package com.prilelin.client.main

import android.widget.TextView

internal class EnvironmentTextSetter(private val view: TextView)
  : (CharSequence) -> Unit {

  override fun invoke(label: CharSequence) {
    view.text = label
  }
}
