/*
 * Lists nine contact filter categories, from all contacts to removed contacts.
 */
package com.prilelin.client.common.entities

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
