/*
 * Navigation events this screen emits. Both click events carry an outgoing event id, and
 * ShowContactClicked also carries the contact's id.
 */
package com.prilelin.client.features.companycontacts

import com.prilelin.client.common.navigation.NavigationEvent

sealed class CompanyContactsNavigationEvent: NavigationEvent {
    class CustomStayInTouchClicked(val outEventId: String): CompanyContactsNavigationEvent()
    class ShowContactClicked(val contactId: String, val outEventId: String) : CompanyContactsNavigationEvent()
    object BackClicked : CompanyContactsNavigationEvent()
}
