/*
 * Sets the held menu item's enabled state to each Boolean it receives.
 */
package com.prilelin.client.features.addedittask

import android.view.MenuItem

private class MenuItemEnabler(private val item: MenuItem) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        item.isEnabled = it
    }
}
