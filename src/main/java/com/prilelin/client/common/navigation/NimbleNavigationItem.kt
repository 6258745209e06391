/*
 * Lists the navigation bar destinations, each pairing a numeric id with a string resource for its
 * title. The companion holds the default bar selection and maps a stored name back to its entry.
 */
package com.prilelin.client.common.navigation

import com.prilelin.client.features.R

enum class NimbleNavigationItem(val id: Int, val titleResId: Int) {

    Agenda(1, R.string.nav_bar_agenda),
    Workflows(2, R.string.nav_bar_workflows),
    Contacts(3, R.string.nav_bar_contacts),
    Deals(4, R.string.nav_bar_deals),
    Webforms(5, R.string.nav_bar_webforms),
    Tasks(6, R.string.nav_bar_tasks),
    EmailTracking(7, R.string.nav_bar_email_tracking),
    Settings(8, R.string.nav_bar_settings),
    More(9, R.string.nav_bar_more);

    companion object {

        /**
         * Five entries with More last; Webforms, Tasks, EmailTracking and Settings are left out of
         * the default bar.
         */
        val DEFAULT_NAVIGATION_ITEMS = listOf(
            Agenda,
            Workflows,
            Contacts,
            Deals,
            More
        )

        /**
         * Matches names exactly and case-sensitively, so "agenda" gives null; unknown names return
         * null instead of throwing as valueOf does.
         */
        fun fromString(name: String): NimbleNavigationItem? {
            return when (name) {
                Agenda.name -> Agenda
                Workflows.name -> Workflows
                Contacts.name -> Contacts
                Deals.name -> Deals
                Webforms.name -> Webforms
                Tasks.name -> Tasks
                EmailTracking.name -> EmailTracking
                Settings.name -> Settings
                More.name -> More
                else -> null
            }
        }
    }
}
