/*
 * Maps a menu item to the SaveClicked UI event; only the item with id menuitem_save is accepted,
 * and any other id throws IllegalArgumentException.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.MenuItem

import com.prilelin.client.common.R

private object ToolbarSaveClickedMapper : (MenuItem) -> EditDealDataFieldsView.UiEvent.SaveClicked {

    override fun invoke(menuItem: MenuItem): EditDealDataFieldsView.UiEvent.SaveClicked =
        when (menuItem.itemId) {
            R.id.menuitem_save -> EditDealDataFieldsView.UiEvent.SaveClicked
            else -> throw IllegalArgumentException()
        }

}
