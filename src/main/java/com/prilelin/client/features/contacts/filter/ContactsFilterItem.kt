/*
 * Sealed set of four filter entries; each subclass only forwards its title to the base.
 */
package com.prilelin.client.features.contacts.filter

sealed class ContactsFilterItem(val title: String) {
    class Categories(title: String) : ContactsFilterItem(title)
    class SavedSearches(title: String) : ContactsFilterItem(title)
    class Tags(title: String) : ContactsFilterItem(title)
    class Workflows(title: String) : ContactsFilterItem(title)
}
