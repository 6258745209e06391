/*
 * Turns any Unit signal into the single ShowMoreLessNotNimbleAttendeesClicked UI event, which
 * carries no expansion state of its own.
 */
package com.prilelin.client.features.eventdetails

import com.prilelin.client.features.eventdetails.EventDetailsView.UiEvent

object ShowMoreLessNotNimbleAttendeesClickedMapper : (Unit) -> UiEvent.ShowMoreLessNotNimbleAttendeesClicked {
    override fun invoke(unit: Unit) = UiEvent.ShowMoreLessNotNimbleAttendeesClicked
}
