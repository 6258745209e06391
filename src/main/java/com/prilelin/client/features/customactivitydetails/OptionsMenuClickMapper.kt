/*
 * Turns a toolbar menu item click into the OptionsMenuClicked UI event.
 */
package com.prilelin.client.features.customactivitydetails

import android.view.MenuItem
import com.prilelin.client.common.R

private object OptionsMenuClickMapper : (MenuItem) -> CustomActivityDetailsView.UiEvent.OptionsMenuClicked {

    /**
     * Only the more-options item id is accepted; any other id throws IllegalArgumentException, so
     * other items must not be routed here.
     */
    override fun invoke(it: MenuItem) = when (it.itemId) {
        R.id.menuitem_more_options -> CustomActivityDetailsView.UiEvent.OptionsMenuClicked
        else -> throw IllegalArgumentException()
    }
}
