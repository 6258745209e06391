/*
 * Maps a tapped menu item to the options-menu UI event for the task details screen.
 */
package com.prilelin.client.features.taskdetails

import android.view.MenuItem
import com.prilelin.client.common.R

internal object OptionsMenuClickMapper : (MenuItem) -> TaskDetailsView.UiEvent.OptionsMenuClicked {
    /**
     * Any item id other than the more-options one throws IllegalArgumentException, so only that
     * menu item may be routed here.
     */
    override fun invoke(menuItem: MenuItem) = when (menuItem.itemId) {
        R.id.menuitem_more_options -> TaskDetailsView.UiEvent.OptionsMenuClicked
        else -> throw IllegalArgumentException()
    }
}
