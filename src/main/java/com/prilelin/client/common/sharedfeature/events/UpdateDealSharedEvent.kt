package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.DealEntity

/**
 * The deal after it was saved or loaded.
 */
data class UpdateDealSharedEvent(
    override val eventId: String,
    val deal: DealEntity
) : SharedEvent
