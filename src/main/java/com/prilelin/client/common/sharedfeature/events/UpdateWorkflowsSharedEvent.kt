/*
 * SharedEvent holding just an event id, with no payload fields.
 */
package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

class UpdateWorkflowsSharedEvent(
    override val eventId: String
) : SharedEvent
