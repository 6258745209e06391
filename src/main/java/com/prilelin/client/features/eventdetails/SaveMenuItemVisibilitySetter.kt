/*
 * Shows or hides the save menu item by setting its visibility flag directly.
 */
package com.prilelin.client.features.eventdetails

import android.view.MenuItem

internal class SaveMenuItemVisibilitySetter(private val saveItem: MenuItem) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        saveItem.isVisible = visible
    }


}
