/*
 * Sealed set of navigation events for choosing contacts: a bare BackClicked, or ContactsChosen
 * with the related contacts that were picked.
 */
package com.prilelin.client.features.choosecontacts

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.RelatedContactEntity

sealed class ChooseContactsNavigationEvent : NavigationEvent {

    object BackClicked : ChooseContactsNavigationEvent()

    class ContactsChosen(val contacts: List<RelatedContactEntity>) : ChooseContactsNavigationEvent()
}
