/*
 * Writes each Boolean it receives to the wrapped menu item's enabled flag, so true enables the
 * item.
 */
package com.prilelin.client.features.addeditcustomactvity

import android.view.MenuItem

class MenuItemEnabler(private val menuItem: MenuItem) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        menuItem.isEnabled = b
    }

}
