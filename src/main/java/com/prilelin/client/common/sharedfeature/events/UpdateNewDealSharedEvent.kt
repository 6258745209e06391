package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.NewDealEntity

/**
 * The deal after it was saved or loaded.
 */
data class UpdateNewDealSharedEvent(
    override val eventId: String,
    val deal: NewDealEntity
) : SharedEvent
