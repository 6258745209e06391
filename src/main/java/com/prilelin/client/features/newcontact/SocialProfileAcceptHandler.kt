/*
 * Forwards an accepted social profile, still paired with its network type, to uiEvents as a
 * SocialProfileAccepted event without unpacking it.
 */
package com.prilelin.client.features.newcontact

import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity

internal class SocialProfileAcceptHandler(private val view: NewContactView) :
    Function1<Pair<SocialNetworksType, SocialProfileEntity>, Unit> {

    override fun invoke(profile: Pair<SocialNetworksType, SocialProfileEntity>) {
        view.uiEvents.accept(NewContactView.UiEvent.SocialProfileAccepted(profile))
    }
}
