/*
 * SharedEvent that carries, beside its event id, a TasksFilterEntity named filter.
 */
package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.TasksFilterEntity

class UpdateTasksFilterShareEvent(
    override val eventId: String,
    val filter: TasksFilterEntity
) : SharedEvent
