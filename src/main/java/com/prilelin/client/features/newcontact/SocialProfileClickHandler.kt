/*
 * Turns a tapped social profile into a SocialProfileClicked event carrying the profile URL and its
 * network type.
 */
package com.prilelin.client.features.newcontact

import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity

internal class SocialProfileClickHandler(private val view: NewContactView) : Function1<Pair<SocialNetworksType, SocialProfileEntity>, Unit> {

    override fun invoke(pair: Pair<SocialNetworksType, SocialProfileEntity>) {
        val socialNetworkType = pair.first
        val socialProfileEntity = pair.second
        // A null profileUrl is sent as an empty string, so the event always receives a non-null
        // URL.
        view.uiEvents.accept(NewContactView.UiEvent.SocialProfileClicked(socialProfileEntity.profileUrl ?: "", socialNetworkType))
    }
}
