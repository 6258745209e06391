package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.RelatedContactEntity

/**
 * The note written for one related contact of a deal.
 */
data class UpdateRelatedContactNoteSharedEvent(
    override val eventId: String,
    val contact: RelatedContactEntity,
    val note: String?
) : SharedEvent
