package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

/**
 * An activity (or deal) was deleted.
 */
data class DeleteActivitySharedEvent(
    override val eventId: String
) : SharedEvent
