/*
 * Passes the view model's showMoreNotNimbleAttendeeVisible flag through unchanged, for use as a
 * visibility predicate.
 */
package com.prilelin.client.features.eventdetails

import com.prilelin.client.features.eventdetails.EventDetailsView.ViewModel

object ShowMoreNotNimbleAttendeesVisiblePredicate : (ViewModel) -> Boolean {
    override fun invoke(viewModel: ViewModel) = viewModel.showMoreNotNimbleAttendeeVisible
}
