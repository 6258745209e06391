/*
 * Turns a toolbar menu click into the SaveClicked event, hiding the soft keyboard first, and
 * accepts only the save item.
 */
package com.prilelin.client.features.addeditcustomactvity

import android.view.MenuItem
import android.view.hideSoftKeyboard

import androidx.appcompat.widget.Toolbar

import com.prilelin.client.common.R

class SaveClickedMapper(private val toolbar: Toolbar) : (MenuItem) -> AddEditCustomActivityView.UiEvent.SaveClicked {
    override fun invoke(it: MenuItem): AddEditCustomActivityView.UiEvent.SaveClicked {
        toolbar.hideSoftKeyboard()
        // Any other item id throws IllegalArgumentException, even though the keyboard has already
        // been hidden by that point.
        return when (it.itemId) {
            R.id.menuitem_save -> AddEditCustomActivityView.UiEvent.SaveClicked
            else -> throw IllegalArgumentException()
        }
    }
}
