/*
 * Maps a toolbar menu click to OptionsMenuClicked, but only for the more-options item.
 */
package com.prilelin.client.features.calldetails

import android.view.MenuItem
import com.prilelin.client.common.R

private object ToolbarOptionsMenuMapper : (MenuItem) -> CallDetailsView.UiEvent.OptionsMenuClicked {
    /**
     * Any other item id throws IllegalArgumentException.
     */
    override fun invoke(menuItem: MenuItem) = when (menuItem.itemId) {
        R.id.menuitem_more_options -> CallDetailsView.UiEvent.OptionsMenuClicked
        else -> throw IllegalArgumentException()
    }
}
