/*
 * Lists the events for navigating from the live profile screen; being sealed, a handler can match
 * all six cases exhaustively.
 */
package com.prilelin.client.features.liveprofile

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.DossierEntity

sealed class LiveProfileNavigationEvent : NavigationEvent {
    object BackClicked : LiveProfileNavigationEvent()
    class ContactShown(val contact: ContactEntity) : LiveProfileNavigationEvent()
    class ContactCreated(val contact: ContactEntity) : LiveProfileNavigationEvent()
    class LogCallClicked(val phoneNumber: String) : LiveProfileNavigationEvent()
    class SendEmailClicked(val email: String) : LiveProfileNavigationEvent()
    /**
     * The dossier may be null, while the out event id is always required here.
     */
    class EditContactShown(val dossier: DossierEntity?, val outEventId: String) : LiveProfileNavigationEvent()
}
