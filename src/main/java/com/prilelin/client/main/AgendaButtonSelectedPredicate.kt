package com.prilelin.client.main

import com.prilelin.client.domain.entities.NimbleNavigationItem

/**
 * True only when Agenda is the selected item; any other selection, including none, gives false.
 */
object AgendaButtonSelectedPredicate: (MainView.ViewModel) -> Boolean {
    override fun invoke(p1: MainView.ViewModel): Boolean =
        p1.selectedNavigationItem == NimbleNavigationItem.Agenda
}
