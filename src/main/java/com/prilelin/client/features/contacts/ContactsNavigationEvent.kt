/*
 * Lists the navigation requests the contacts screen can raise, each as a subclass of a sealed
 * class. Every subclass carries the data the next screen needs plus an outEventId. Because the
 * hierarchy is sealed, a when over it can be checked for exhaustiveness.
 */
package com.prilelin.client.features.contacts

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ContactsFilterEntity
import com.prilelin.client.domain.entities.FieldEntity

sealed class ContactsNavigationEvent : NavigationEvent {
    class ShowContactClicked(val contactId: String, val outEventId: String) : ContactsNavigationEvent()
    /**
     * vCardUri stays nullable, matching the value the fragment receives.
     */
    class AddContactClicked(val vCardUri: String?, val contactType: ContactType, val outEventId: String) : ContactsNavigationEvent()
    class CustomStayInTouchClicked(val outEventId: String) : ContactsNavigationEvent()
    class ShowFilterClicked(val filter: ContactsFilterEntity, val outEventId: String) : ContactsNavigationEvent()
    class ShareViaPromotionShown(val outEventId: String) : ContactsNavigationEvent()
    class ScannedContactShown(val scanDataId: String, val fields: Map<String, List<FieldEntity>>, val outEventId: String) : ContactsNavigationEvent()
}
