package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.ActivityEntity

/**
 * The custom activity after it was saved or loaded.
 */
data class UpdateActivitySharedEvent(
    override val eventId: String,
    val activity: ActivityEntity
) : SharedEvent
