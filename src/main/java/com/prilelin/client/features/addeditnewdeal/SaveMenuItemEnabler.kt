/*
 * Sets the held menu item's enabled state to each Boolean value it receives.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.MenuItem

internal class SaveMenuItemEnabler(private val menuItem: MenuItem) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        menuItem.isEnabled = enabled
    }
}
