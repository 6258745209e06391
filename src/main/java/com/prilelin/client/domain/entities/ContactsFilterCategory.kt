/*
 * Fixed set of built-in categories used to filter contacts.
 */
package com.prilelin.client.domain.entities

enum class ContactsFilterCategory {
    AllContacts,
    People,
    Companies,
    Important,
    RecentlyViewed,
    RecentlyAdded,
    RecentlyContacted,
    StayInTouch,
    RemovedContacts
}
