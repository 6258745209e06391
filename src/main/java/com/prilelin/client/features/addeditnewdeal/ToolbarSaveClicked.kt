/*
 * Turns a toolbar menu item click into the SaveClicked UI event and hides the soft keyboard first.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.MenuItem
import android.view.hideSoftKeyboard

import androidx.appcompat.widget.Toolbar

import com.prilelin.client.common.R

internal class ToolbarSaveClicked(private val toolbar: Toolbar) : (MenuItem) -> AddEditNewDealView.UiEvent.SaveClicked {
    override fun invoke(menuItem: MenuItem): AddEditNewDealView.UiEvent.SaveClicked {
        // This runs before the id check, so the keyboard is hidden even when the id is rejected.
        toolbar.hideSoftKeyboard()
        // Only menuitem_save is accepted, and any other item id throws IllegalArgumentException.
        return when (menuItem.itemId) {
            R.id.menuitem_save -> AddEditNewDealView.UiEvent.SaveClicked
            else -> throw IllegalArgumentException()
        }
    }
}
