package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

/**
 * A workflow lead was converted to a deal.
 */
data class ConvertWorkflowSharedEvent(
    override val eventId: String
) : SharedEvent
