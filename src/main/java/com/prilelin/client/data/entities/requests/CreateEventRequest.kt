/*
 * Holds the body for creating a calendar event, which Gson serializes with explicit keys;
 * recurrenceRule is sent as rrule and meetingUrl as join_meeting_url.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * summary, calendarId, notifyAttendees and baseOccurrence have no defaults and must be given; the
 * lists default to empty and the other strings to null.
 */
data class CreateEventRequest(
    @SerializedName("summary") val summary: String,
    @SerializedName("attendee") val attendee: List<AttendeeRequest> = emptyList(),
    @SerializedName("description") val description: String? = null,
    @SerializedName("location") val location: String? = null,
    @SerializedName("rrule") val recurrenceRule: String? = null,
    @SerializedName("calendar_id") val calendarId: String,
    @SerializedName("notify_attendees") val notifyAttendees: Boolean,
    @SerializedName("base_occurrence") val baseOccurrence: EventOccurrenceRequest,
    @SerializedName("related_deals") val relatedDeals: List<String> = emptyList(),
    @SerializedName("join_meeting_url") val meetingUrl: String? = null,
    @SerializedName("meeting_notes") val meetingNotes: String? = null,
)
