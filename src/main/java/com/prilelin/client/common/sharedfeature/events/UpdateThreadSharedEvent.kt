package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

/**
 * [threadId] - id of updated thread
 */
data class UpdateThreadSharedEvent(
    override val eventId: String,
    val threadId: String
) : SharedEvent
