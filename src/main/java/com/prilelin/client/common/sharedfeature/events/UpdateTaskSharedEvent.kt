package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.TaskEntity

/**
 * The task after it was saved.
 */
data class UpdateTaskSharedEvent(
    override val eventId: String,
    val task: TaskEntity
) : SharedEvent
