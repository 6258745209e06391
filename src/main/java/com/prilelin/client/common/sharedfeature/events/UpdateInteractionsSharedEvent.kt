package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

/**
 * The interactions changed and their lists should reload.
 */
data class UpdateInteractionsSharedEvent(
    override val eventId: String
) : SharedEvent
