/*
 * Passes the view model's isMoreNimbleAttendeeShown flag through unchanged, for use as a boolean
 * predicate.
 */
package com.prilelin.client.features.eventdetails

import com.prilelin.client.features.eventdetails.EventDetailsView.ViewModel

object MoreNimbleAttendeeShownPredicate : (ViewModel) -> Boolean {
    override fun invoke(viewModel: ViewModel) = viewModel.isMoreNimbleAttendeeShown
}
