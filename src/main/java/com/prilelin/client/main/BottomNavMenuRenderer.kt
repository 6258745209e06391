/*
 * Rebuilds the bottom navigation menu from a view model's navigation item list and hands each
 * created menu item back to the main view. Each call first empties the menu, then adds one entry
 * per list item, using the item's id as the menu item id and a fixed string resource as its title.
 * The returned MenuItem is stored in the matching button field of MainView. That is the same type
 * the checked setters in this package take as their receiver, so a field matches the visible menu
 * only after this renderer has run for the current list.
 */
package com.prilelin.client.main

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prilelin.client.common.R
import com.prilelin.client.domain.entities.NimbleNavigationItem

/**
 * Keeps no state of its own between calls; the only things it changes are the menu and the button
 * fields of the main view.
 */
class BottomNavMenuRenderer constructor(
    private val bottomNavigationView: BottomNavigationView,
    private val mainView: MainView
) : (MainView.ViewModel) -> Unit {
    override fun invoke(state: MainView.ViewModel) {
        // Clearing first keeps repeated calls from stacking duplicate entries; an empty list
        // leaves the menu with no entries. A button field whose item is missing from the new list
        // is not reset here and keeps its previous MenuItem.
        bottomNavigationView.menu.clear()
        // Every entry uses group 0 and order 0, so the menu keeps list order: a list of Agenda,
        // Contacts, More shows in that order. A repeated item adds two entries, and its field
        // holds the later one. BottomNavigationView throws if more items are added than its
        // maximum item count.
        for(item in state.navigationItems) {
            when(item) {
                NimbleNavigationItem.Agenda -> {
                    mainView.agendaButton =
                        bottomNavigationView.menu.add(
                            0,
                            item.id,
                            0,
                            R.string.nav_bar_agenda
                        )
                }
                NimbleNavigationItem.Workflows -> {
                    mainView.workflowsButton =
                        bottomNavigationView.menu.add(
                            0,
                            item.id,
                            0,
                            R.string.nav_bar_workflows
                        )
                }
                NimbleNavigationItem.Contacts -> {
                    mainView.contactsButton =
                        bottomNavigationView.menu.add(
                            0,
                            item.id,
                            0,
                            R.string.nav_bar_contacts
                        )
                }
                NimbleNavigationItem.Deals -> {
                    mainView.dealsButton =
                        bottomNavigationView.menu.add(
                            0,
                            item.id,
                            0,
                            R.string.nav_bar_deals
                        )
                }
                NimbleNavigationItem.Webforms -> {
                    mainView.webformsButton =
                        bottomNavigationView.menu.add(
                            0,
                            item.id,
                            0,
                            R.string.nav_bar_webforms
                        )
                }
                NimbleNavigationItem.Tasks -> {
                    mainView.tasksButton =
                        bottomNavigationView.menu.add(
                            0,
                            item.id,
                            0,
                            R.string.nav_bar_tasks
                        )
                }
                NimbleNavigationItem.EmailTracking -> {
                    mainView.emailTrackingButton =
                        bottomNavigationView.menu.add(
                            0,
                            item.id,
                            0,
                            R.string.nav_bar_email_tracking
                        )
                }
                NimbleNavigationItem.CardScanner -> {
                    mainView.cardScannerButton =
                        bottomNavigationView.menu.add(
                            0,
                            item.id,
                            0,
                            R.string.nav_bar_card_scanner
                        )
                }
                NimbleNavigationItem.Settings -> {
                    mainView.settingsButton =
                        bottomNavigationView.menu.add(
                            0,
                            item.id,
                            0,
                            R.string.nav_bar_settings
                        )
                }
                NimbleNavigationItem.More -> {
                    mainView.moreButton =
                        bottomNavigationView.menu.add(
                            0,
                            item.id,
                            0,
                            R.string.nav_bar_more
                        )
                }
            }
        }
    }
}
