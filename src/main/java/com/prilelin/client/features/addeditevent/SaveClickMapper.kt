/*
 * Turns a toolbar menu click into the SaveClicked event, hiding the soft keyboard first. Only
 * menuitem_save maps; any other id throws IllegalArgumentException after the keyboard is already
 * hidden.
 */
package com.prilelin.client.features.addeditevent

import android.view.MenuItem
import android.view.hideSoftKeyboard

import androidx.appcompat.widget.Toolbar

import com.prilelin.client.common.R

class SaveClickMapper(private val toolbar: Toolbar) : (MenuItem) -> AddEditEventView.UiEvent.SaveClicked {

    override fun invoke(menuItem: MenuItem): AddEditEventView.UiEvent.SaveClicked {
        toolbar.hideSoftKeyboard()
        return when (menuItem.itemId) {
            R.id.menuitem_save -> AddEditEventView.UiEvent.SaveClicked
            else -> throw IllegalArgumentException()
        }
    }
}
