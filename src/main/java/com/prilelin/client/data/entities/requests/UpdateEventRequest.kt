/*
 * Gson request body for updating an event with its attendees, base occurrence, calendar, related
 * deal IDs and an optional recurrence rule, meeting URL and notes.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * Defaulted parameters come before the required calendarId, baseOccurrence and relatedDeals, so
 * skipping any default means passing those by name.
 */
data class UpdateEventRequest(
    val id: String,
    val summary: String,
    val attendee: List<AttendeeRequest>,
    val description: String?           = null,
    val location: String?              = null,
    @SerializedName("rrule")
    val recurrenceRule: String?        = null,
    @SerializedName("calendar_id")
    val calendarId: String,
    @SerializedName("base_occurrence")
    val baseOccurrence: EventOccurrenceRequest,
    @SerializedName("related_deals")
    val relatedDeals: List<String>,
    @SerializedName("join_meeting_url")
    val meetingUrl: String?            = null,
    @SerializedName("meeting_notes")
    val meetingNotes: String?          = null
)
