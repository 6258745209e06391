/*
 * Turns any Unit signal into the single OpenMeetingClicked UI event object.
 */
package com.prilelin.client.features.eventdetails

import com.prilelin.client.features.eventdetails.EventDetailsView.UiEvent

object OpenMeetingClickedMapper : (Unit) -> UiEvent.OpenMeetingClicked {
    override fun invoke(unit: Unit) = UiEvent.OpenMeetingClicked
}
