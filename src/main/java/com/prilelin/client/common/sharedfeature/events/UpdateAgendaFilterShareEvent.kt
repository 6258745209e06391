package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.domain.entities.AgendaFilterEntity

/**
 * Carries the agenda filter that receivers should apply.
 */
data class UpdateAgendaFilterShareEvent(
    override val eventId: String,
    val filter: AgendaFilterEntity
) : SharedEvent
