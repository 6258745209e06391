/*
 * True only when the view model's nimble attendee list is non-empty.
 */
package com.prilelin.client.features.eventdetails

internal object HasNimbleAttendeesPredicate : (EventDetailsView.ViewModel) -> Boolean {
    override fun invoke(event: EventDetailsView.ViewModel): Boolean {
        return event.nimbleAttendee.isNotEmpty()
    }
}
