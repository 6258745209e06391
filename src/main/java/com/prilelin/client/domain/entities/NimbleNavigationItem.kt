/*
 * Defines the app's navigation destinations, each with a fixed numeric id from 1 to 10 in
 * declaration order, plus a default subset and a lookup from a stored name back to a constant.
 */
package com.prilelin.client.domain.entities

enum class NimbleNavigationItem(val id: Int) {
    Agenda(1),
    Workflows(2),
    Contacts(3),
    Deals(4),
    Webforms(5),
    Tasks(6),
    EmailTracking(7),
    CardScanner(8),
    Settings(9),
    More(10);

    companion object {
        /**
         * The default set is five entries, with More last; Tasks, Settings and the other items are
         * left out of it.
         */
        val DEFAULT_NAVIGATION_ITEMS = listOf(
            Agenda,
            Workflows,
            Contacts,
            Deals,
            More
        )

        /**
         * The match is exact and case-sensitive on the constant names, so "agenda" or an unknown
         * name gives null.
         */
        fun fromString(name: String): NimbleNavigationItem? {
            return when (name) {
               "Agenda" -> Agenda
                "Workflows" -> Workflows
                "Contacts" -> Contacts
                "Deals" -> Deals
                "Tasks" -> Tasks
                "EmailTracking" -> EmailTracking
                "CardScanner" -> CardScanner
                "Settings" -> Settings
                "More" -> More
                "Webforms" -> Webforms
                else -> null
            }
        }
    }
}
