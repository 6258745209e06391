/*
 * Sets the held menu item's visibility to each boolean it receives.
 */
package com.prilelin.client.features.choosedeals

import android.view.MenuItem

internal class SearchMenuItemVisibility(private val item: MenuItem) : (Boolean) -> Unit {
  override fun invoke(it: Boolean) {
    item.setVisible(it)
  }
}
