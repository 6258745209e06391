/*
 * Any clicked attendee opens a live profile, keyed by its name, or by its id when the name is
 * null.
 */
package com.prilelin.client.features.eventdetails

import com.prilelin.client.domain.entities.AttendeeEntity

internal class NotNimbleAttendeeClickHandler(private val view: EventDetailsView) : (AttendeeEntity) -> Unit {
    override fun invoke(attendee: AttendeeEntity) {
        view.uiEvents.accept(EventDetailsView
                .UiEvent.ShowLiveProfileClicked(attendee.name ?: attendee.id))
    }

}
