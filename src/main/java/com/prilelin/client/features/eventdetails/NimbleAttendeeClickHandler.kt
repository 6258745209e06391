/*
 * Pushes a UI event onto the view's event stream for each clicked attendee.
 */
package com.prilelin.client.features.eventdetails

import com.prilelin.client.domain.entities.AttendeeEntity

internal class NimbleAttendeeClickHandler(private val view: EventDetailsView) : (AttendeeEntity) -> Unit {
    override fun invoke(attendee: AttendeeEntity) {
        // A null or empty contactId opens a live profile keyed by the name, or by the id when the
        // name is null.
        view.uiEvents.accept(if (attendee.contactId.isNullOrEmpty())
            EventDetailsView.UiEvent.ShowLiveProfileClicked(attendee.name ?: attendee.id)
        else
            EventDetailsView.UiEvent.ShowContactClicked(attendee.contactId!!))
    }

}
