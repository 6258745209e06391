package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.TagEntity

/**
 * The contact's tags after an edit.
 */
data class UpdateTagsSharedEvent(
    override val eventId: String,
    val tags: List<TagEntity>
) : SharedEvent
