/*
 * SharedEvent with only an event id and no other payload.
 */
package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

class UpdateTasksSharedEvent(
    override val eventId: String
) : SharedEvent
