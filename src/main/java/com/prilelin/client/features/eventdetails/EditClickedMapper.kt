/*
 * Maps a menu item to EditClicked only when its id is menuitem_save; any other item throws
 * IllegalArgumentException.
 */
package com.prilelin.client.features.eventdetails

import android.view.MenuItem
import com.prilelin.client.common.R
import com.prilelin.client.features.eventdetails.EventDetailsView.UiEvent

object EditClickedMapper : (MenuItem) -> UiEvent.EditClicked {
    override fun invoke(menuItem: MenuItem) =
        UiEvent.EditClicked.takeIf { menuItem.itemId == R.id.menuitem_save }
                ?: throw IllegalArgumentException()
}
