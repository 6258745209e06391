/*
 * Maps a menu item to OptionsMenuClicked when its id is the more-options item; any other id throws
 * IllegalArgumentException instead of producing an event.
 */
package com.prilelin.client.features.threaddetails

import android.view.MenuItem

internal object OptionsMenuMapper : (MenuItem) -> ThreadDetailsView.UiEvent.OptionsMenuClicked {

    override fun invoke(menuItem: MenuItem): ThreadDetailsView.UiEvent.OptionsMenuClicked {
        return when(menuItem.itemId) {
            com.prilelin.client.common.R.id.menuitem_more_options -> ThreadDetailsView.UiEvent.OptionsMenuClicked
            else -> throw IllegalArgumentException()
        }
    }
}
