package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

/**
 * [messageId] - id of the changed message
 */
data class UpdateMessageSharedEvent(
    override val eventId: String,
    val messageId: String
) : SharedEvent
