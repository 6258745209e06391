/*
 * Sets the wrapped menu item's enabled state to each received boolean.
 */
package com.prilelin.client.features.addeditevent

import android.view.MenuItem

class MenuItemEnabler(private val menuItem: MenuItem) : (Boolean) -> Unit {

    override fun invoke(enable: Boolean) {
        menuItem.isEnabled = enable
    }
}
