package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.EventEntity

/**
 * The calendar event after it was saved or loaded.
 */
data class UpdateEventSharedEvent(
    override val eventId: String,
    val event: EventEntity
) : SharedEvent
