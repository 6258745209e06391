/*
 * Forwards a tap on a suggested social profile's accept action to the view's uiEvents stream,
 * passing the network type and profile pair on unchanged.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity
import com.prilelin.client.features.contact.ContactView.UiEvent

internal class AcceptSuggestedProfileHandler(private val view: ContactView) :
    (Pair<SocialNetworksType, SocialProfileEntity>) -> Unit {
    override fun invoke(it: Pair<SocialNetworksType, SocialProfileEntity>) {
        view.uiEvents.accept(UiEvent.AcceptSuggestedProfileClicked(it))
    }
}
