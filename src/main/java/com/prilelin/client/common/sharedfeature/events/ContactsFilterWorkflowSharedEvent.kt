package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.ContactsPipelineEntity

/**
 * The workflow chosen as contacts filter: one [workflow], or any workflow when [inAnyWorkflow] is true.
 */
data class ContactsFilterWorkflowSharedEvent(
    override val eventId: String,
    val workflow: ContactsPipelineEntity? = null,
    val inAnyWorkflow: Boolean = false
) : SharedEvent
