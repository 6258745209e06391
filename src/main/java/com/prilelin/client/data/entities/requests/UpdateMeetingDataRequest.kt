/*
 * Gson body setting the join URL and meeting notes for the given id; either may be null.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class UpdateMeetingDataRequest(
    @SerializedName("id")
    val id: String,
    @SerializedName("join_meeting_url")
    val meetingUrl: String?   = null,
    @SerializedName("meeting_notes")
    val meetingNotes: String? = null
)
