/*
 * Maps the more-options menu item to an OptionsMenuClicked event.
 */
package com.prilelin.client.features.dealdetails

import android.view.MenuItem

import com.prilelin.client.common.R

internal object OptionsMenuMapper :
        Function1<MenuItem, DealDetailsView.UiEvent.OptionsMenuClicked> {

    override fun invoke(
        it: MenuItem
    ) =
            if (it.itemId == R.id.menuitem_more_options) {
                DealDetailsView.UiEvent.OptionsMenuClicked
            } else {
                // Any other item id is rejected with an IllegalArgumentException rather than
                // mapped, so callers must pass only that item.
                throw IllegalArgumentException()
            }
}
