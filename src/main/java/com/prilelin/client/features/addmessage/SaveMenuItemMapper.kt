/*
 * Maps a toolbar menu click to SendClicked after hiding the soft keyboard.
 */
package com.prilelin.client.features.addmessage

import android.view.MenuItem
import android.view.hideSoftKeyboard

import androidx.appcompat.widget.Toolbar

import com.prilelin.client.common.R

class SaveMenuItemMapper(private val toolbar: Toolbar) : (MenuItem) -> AddMessageView.UiEvent.SendClicked {
    override fun invoke(menuItem: MenuItem): AddMessageView.UiEvent.SendClicked {
        // Runs before the id check, so an unknown item still hides the keyboard before throwing.
        toolbar.hideSoftKeyboard()
        return when (menuItem.itemId) {
            R.id.menuitem_save -> AddMessageView.UiEvent.SendClicked
            else -> throw IllegalArgumentException()
        }
    }
}
