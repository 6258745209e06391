/*
 * Fills the attendees view with the view model's nimble attendees, giving each bind a new click
 * handler that routes taps through the view's UI events.
 */
package com.prilelin.client.features.eventdetails

import com.prilelin.client.common.platform.ui.AttendeesView

internal class NimbleAttendeesBinder(private val attendeesView: AttendeesView,
                                     private val view: EventDetailsView) : (EventDetailsView.ViewModel) -> Unit {
    override fun invoke(viewModel: EventDetailsView.ViewModel) {
        attendeesView.setAttendees(viewModel.nimbleAttendee,
                NimbleAttendeeClickHandler(view))
    }

}
