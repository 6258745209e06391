package com.prilelin.client.domain.entities

/**
 * Wraps the list of tracked email events inside a report's event_flow object.
 */
data class EmailTrackingEventsEntity(val events: List<EmailTrackingEventEntity>)
