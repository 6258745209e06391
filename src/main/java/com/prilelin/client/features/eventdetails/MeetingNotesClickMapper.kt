/*
 * Maps a Unit click signal to the MeetingNotesClicked UI event, returning the same singleton on
 * every call.
 */
package com.prilelin.client.features.eventdetails

import kotlin.Unit

internal object MeetingNotesClickMapper : (Unit) -> EventDetailsView.UiEvent
    .MeetingNotesClicked {
    override fun invoke(it: Unit): EventDetailsView.UiEvent.MeetingNotesClicked {
        return EventDetailsView.UiEvent.MeetingNotesClicked
    }
}
