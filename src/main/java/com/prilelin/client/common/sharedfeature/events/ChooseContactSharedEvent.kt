package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.RelatedContactEntity

/**
 * The one contact picked in a chooser.
 */
data class ChooseContactSharedEvent(
    override val eventId: String,
    val contact: RelatedContactEntity
) : SharedEvent
