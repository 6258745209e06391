package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

/**
 * The contact's social profiles changed.
 */
data class UpdateSocialNetworksSharedEvent(
    override val eventId: String
) : SharedEvent
