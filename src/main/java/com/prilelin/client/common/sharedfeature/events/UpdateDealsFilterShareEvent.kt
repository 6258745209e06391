package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.DealsFilterEntity

/**
 * Carries the deals filter that receivers should apply.
 */
data class UpdateDealsFilterShareEvent(
    override val eventId: String,
    val filter: DealsFilterEntity
) : SharedEvent
