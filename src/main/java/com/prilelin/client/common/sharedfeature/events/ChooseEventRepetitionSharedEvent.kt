package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent
import com.prilelin.client.common.vendor.rrule.RecurrenceRule

/**
 * The custom repetition chosen for an event, as its recurrence rule.
 */
data class ChooseEventRepetitionSharedEvent(
    override val eventId: String,
    val recurrenceRule: RecurrenceRule
) : SharedEvent
