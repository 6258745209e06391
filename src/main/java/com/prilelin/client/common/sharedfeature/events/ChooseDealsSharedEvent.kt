package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.DealEntity

/**
 * The deals picked in the deals chooser.
 */
data class ChooseDealsSharedEvent(
    override val eventId: String,
    val deals: List<DealEntity>
) : SharedEvent
