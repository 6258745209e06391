package com.prilelin.client.common.sharedfeature.events

import com.prilelin.client.common.sharedfeature.SharedEvent

/**
 * The event's meeting notes after an edit.
 */
data class UpdateMeetingNotesSharedEvent(
    override val eventId: String,
    val meetingNotes: String?
) : SharedEvent
