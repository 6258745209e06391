package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

/**
 * The agenda's activities changed and its pages should reload them.
 */
data class UpdateActivitiesSharedEvent(
    override val eventId: String
) : SharedEvent
