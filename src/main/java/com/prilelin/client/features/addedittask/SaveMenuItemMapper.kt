/*
 * Turns a toolbar menu click into the SaveClicked event after hiding the soft keyboard.
 */
package com.prilelin.client.features.addedittask

import android.view.MenuItem
import android.view.hideSoftKeyboard

import androidx.appcompat.widget.Toolbar

import com.prilelin.client.common.R

private class SaveMenuItemMapper(private val toolbar: Toolbar) :
    Function1<MenuItem, AddEditTaskView.UiEvent.SaveClicked> {
    override fun invoke(it: MenuItem): AddEditTaskView.UiEvent.SaveClicked {
        toolbar.hideSoftKeyboard()
        // The keyboard is hidden before this check, so an unknown id still hides it before
        // IllegalArgumentException is thrown.
        return when (it.itemId) {
            R.id.menuitem_save -> AddEditTaskView.UiEvent.SaveClicked
            else -> throw IllegalArgumentException()
        }
    }
}
