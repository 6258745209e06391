/*
 * Treats two view models as the same when their nimble attendee lists are equal, ignoring every
 * other field.
 */
package com.prilelin.client.features.eventdetails

internal object NimbleAttendeesComparator : (EventDetailsView.ViewModel, EventDetailsView
.ViewModel) -> Boolean {
    override fun invoke(state: EventDetailsView.ViewModel, newState: EventDetailsView
    .ViewModel): Boolean {
        return state.nimbleAttendee == newState.nimbleAttendee

    }
}
