package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.CallEntity

/**
 * The call after it was saved or loaded.
 */
data class UpdateCallSharedEvent(
    override val eventId: String,
    val call: CallEntity
) : SharedEvent
