/*
 * Maps a toolbar menu click to DoneClicked only for the add item; any other item id throws
 * IllegalArgumentException, which ends the click stream unless it is retried.
 */
package com.prilelin.client.features.choosecontacts

import android.view.MenuItem
import com.prilelin.client.common.R
import com.prilelin.client.features.choosecontacts.ChooseContactsView.UiEvent

internal object DoneClickedMapper : (MenuItem) -> UiEvent.DoneClicked {
    override fun invoke(it: MenuItem): UiEvent.DoneClicked = when (it.itemId) {
        R.id.menuitem_add -> UiEvent.DoneClicked
        else -> throw IllegalArgumentException()
    }
}
