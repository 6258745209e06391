/*
 * Treats two view models as the same when their not-nimble attendee lists are equal; other fields
 * are ignored.
 */
package com.prilelin.client.features.eventdetails

internal object NotNimbleAttendeesComparator : (EventDetailsView.ViewModel, EventDetailsView
.ViewModel) -> Boolean {
    override fun invoke(state: EventDetailsView.ViewModel, newState: EventDetailsView
    .ViewModel): Boolean {
        return state.notNimbleAttendee == newState.notNimbleAttendee
    }

}
