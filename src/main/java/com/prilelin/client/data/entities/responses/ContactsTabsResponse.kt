/*
 * Holds the contact tabs and builds from them a shorter list in which every standard tab collapses
 * into one merged tab.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.ContactTabEntity

data class ContactsTabsResponse(
    val tabs: List<ContactTabEntity>
) {
    // Merges the members of all standard tabs into the "Contact Info" tab, followed by the non-standard tabs
    fun getCombinedTabs(): List<ContactTabEntity> {
        val fullTabs = mutableListOf<ContactTabEntity>()

        // Only the first tab named exactly "Contact Info" is used; if there is none, no merged tab
        // is built and the standard tabs are left out of the result.
        val contactData = tabs.find { it.tabName == "Contact Info" }
        contactData?.let {
            val newTab = ContactTabEntity(
                it.tabId,
                it.tabName,
                it.contactTypes,
                it.isStandard,
                it.members.toMutableList().apply { addAll(tabs.filter { tab -> tab.isStandard && tab !== it }.map { tab -> tab.members }.flatten()) }
            )
            fullTabs.add(newTab)
        }

        // Example: Contact Info [a], standard B [b] and non-standard C [c] give [Contact Info [a,
        // b], C].
        val otherTabs = tabs.filter { !it.isStandard }

        fullTabs.addAll(otherTabs)

        return fullTabs
    }
}
