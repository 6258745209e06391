package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.TagEntity

/**
 * The tags picked in the tags chooser.
 */
data class ChooseTagsSharedEvent(
    override val eventId: String,
    val tags: List<TagEntity>
) : SharedEvent
