/*
 * Turns a toolbar menu click into the SaveClicked UI event, hiding the soft keyboard first on
 * every click.
 */
package com.prilelin.client.features.addeditdeal

import android.view.MenuItem
import android.view.hideSoftKeyboard

import androidx.appcompat.widget.Toolbar

import com.prilelin.client.common.R

internal class SaveClickedMapper(
    private val toolbar: Toolbar
) : (MenuItem) -> AddEditDealView.UiEvent.SaveClicked {
    override fun invoke(item: MenuItem): AddEditDealView.UiEvent.SaveClicked {
        toolbar.hideSoftKeyboard()
        // Only the save item is expected here; any other id throws IllegalArgumentException after
        // the keyboard has already been hidden.
        return when (item.itemId) {
            R.id.menuitem_save -> AddEditDealView.UiEvent.SaveClicked
            else -> throw IllegalArgumentException()
        }
    }
}
