package com.prilelin.client.main

import com.prilelin.client.common.R
import com.prilelin.client.domain.entities.NimbleNavigationItem

/**
 * Menu item ids of the bottom navigation; each equals the id of its NimbleNavigationItem, so a
 * clicked menu item leads back to its navigation item.
 */
object NavigationId {
    val agendaId = NimbleNavigationItem.Agenda.id
    val workflows = NimbleNavigationItem.Workflows.id
    val contacts = NimbleNavigationItem.Contacts.id
    val deals = NimbleNavigationItem.Deals.id
    val webforms = NimbleNavigationItem.Webforms.id
    val tasks = NimbleNavigationItem.Tasks.id
    val emailTracking = NimbleNavigationItem.EmailTracking.id
    val cardScanner = NimbleNavigationItem.CardScanner.id
    val settings = NimbleNavigationItem.Settings.id
    val more = NimbleNavigationItem.More.id
}

/**
 * The label of the item in the bottom navigation, a string resource id.
 */
val NimbleNavigationItem.title: Int
    get() = when (this) {
        NimbleNavigationItem.Agenda -> R.string.nav_bar_agenda
        NimbleNavigationItem.Workflows -> R.string.nav_bar_workflows
        NimbleNavigationItem.Contacts -> R.string.nav_bar_contacts
        NimbleNavigationItem.Deals -> R.string.nav_bar_deals
        NimbleNavigationItem.Webforms -> R.string.nav_bar_webforms
        NimbleNavigationItem.Tasks -> R.string.nav_bar_tasks
        NimbleNavigationItem.EmailTracking -> R.string.nav_bar_email_tracking
        NimbleNavigationItem.CardScanner -> R.string.nav_bar_card_scanner
        NimbleNavigationItem.Settings -> R.string.nav_bar_settings
        NimbleNavigationItem.More -> R.string.nav_bar_more
    }
