/*
 * Maps a selected menu item to the SaveClicked UI event.
 */
package com.prilelin.client.features.contactprivacy

import android.view.MenuItem
import com.prilelin.client.common.R

private object ToSaveClicked : Function1<MenuItem, ContactPrivacyView.UiEvent.SaveClicked> {
    override fun invoke(it: MenuItem): ContactPrivacyView.UiEvent.SaveClicked {
        // Only the menuitem_save id is accepted, and any other item id throws
        // IllegalArgumentException, so only the save item's clicks may reach this mapper.
        return when (it.itemId) {
            R.id.menuitem_save -> ContactPrivacyView.UiEvent.SaveClicked
            else -> throw IllegalArgumentException()
        }
    }
}
