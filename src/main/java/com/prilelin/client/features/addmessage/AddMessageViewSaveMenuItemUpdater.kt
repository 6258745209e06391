/*
 * Enables or disables the given menu item to match each Boolean it receives.
 */
package com.prilelin.client.features.addmessage

import android.view.MenuItem

class AddMessageViewSaveMenuItemUpdater(private val item: MenuItem) : (Boolean) -> Unit {

    override operator fun invoke(b: Boolean) {
        item.isEnabled = b
    }
}
