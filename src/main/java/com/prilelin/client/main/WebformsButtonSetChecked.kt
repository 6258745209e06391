/*
 * Sets the wrapped menu item's checked state to the given boolean.
 */
package com.prilelin.client.main

import android.view.MenuItem

internal class WebformsButtonSetChecked(private val item: MenuItem) : (Boolean) -> Unit {

  override fun invoke(value: Boolean) {
    item.isChecked = value
  }
}
