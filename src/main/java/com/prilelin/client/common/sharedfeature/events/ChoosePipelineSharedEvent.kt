package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.ContactsPipelineEntity

/**
 * The workflow pipeline picked in the pipeline chooser.
 */
data class ChoosePipelineSharedEvent(
    override val eventId: String,
    val pipeline: ContactsPipelineEntity
) : SharedEvent
