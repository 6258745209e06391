/*
 * Translates a toolbar menu item click into a contacts UI event by matching its item id against
 * three menu resources.
 */
package com.prilelin.client.features.contacts

import android.view.MenuItem
import com.prilelin.client.common.R

internal object ContactsViewToolbarMenuEventMapper : (MenuItem) -> ContactsView.UiEvent {
        /**
         * Any other item id throws IllegalArgumentException, so each new menu item needs its own
         * branch here.
         */
        override fun invoke(item: MenuItem): ContactsView.UiEvent = when (item.itemId) {
            R.id.menuitem_search -> ContactsView.UiEvent.ShowSearchClicked
            R.id.menuitem_clear_search -> ContactsView.UiEvent.HideSearchClicked
            R.id.menuitem_add_contact -> ContactsView.UiEvent.AddNewContactClicked
            else -> throw IllegalArgumentException()
        }
    }
