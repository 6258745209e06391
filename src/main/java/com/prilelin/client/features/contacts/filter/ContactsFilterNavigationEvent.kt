/*
 * Navigation requests that the filter bindings send to the coordinator: a plain back, or a back
 * with the chosen filter.
 */
package com.prilelin.client.features.contacts.filter

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ContactsFilterEntity

sealed class ContactsFilterNavigationEvent : NavigationEvent {

    object BackClicked : ContactsFilterNavigationEvent()

    class FilterChanged(val filter: ContactsFilterEntity) : ContactsFilterNavigationEvent()
}
