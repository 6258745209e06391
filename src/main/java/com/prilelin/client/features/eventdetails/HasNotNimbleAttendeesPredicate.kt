/*
 * True only when the view model's not-nimble attendee list has at least one entry.
 */
package com.prilelin.client.features.eventdetails

internal object HasNotNimbleAttendeesPredicate : (EventDetailsView.ViewModel) -> Boolean {
    override fun invoke(viewModel: EventDetailsView.ViewModel): Boolean {
        return viewModel.notNimbleAttendee.isNotEmpty()
    }
}
