package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

/**
 * The share-via promotion was dismissed and its visibility should reload.
 */
data class UpdateShareViaPromotionVisibilitySharedEvent(
    override val eventId: String
) : SharedEvent
