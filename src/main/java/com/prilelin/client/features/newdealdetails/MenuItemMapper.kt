/*
 * Turns toolbar menu taps into UI events by item id; only the edit and more-options ids are known,
 * and any other id throws IllegalArgumentException.
 */
package com.prilelin.client.features.newdealdetails

import android.view.MenuItem
import com.prilelin.client.common.R

internal object MenuItemMapper : (MenuItem)-> NewDealDetailsView.UiEvent{
    override fun invoke(it: MenuItem) =
        when (it.itemId) {
            R.id.menuitem_edit -> NewDealDetailsView.UiEvent.EditClicked
            R.id.menuitem_more_options -> NewDealDetailsView.UiEvent.OptionsMenuClicked
            else -> throw  IllegalArgumentException()
        }
}
