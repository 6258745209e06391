/*
 * Passes the view model's isMoreNotNimbleAttendeeShown flag through unchanged, for use as a
 * boolean predicate.
 */
package com.prilelin.client.features.eventdetails

import com.prilelin.client.features.eventdetails.EventDetailsView.ViewModel

object MoreNotNimbleAttendeeShownPredicate : (ViewModel) -> Boolean {
    override fun invoke(viewModel: ViewModel) = viewModel.isMoreNotNimbleAttendeeShown
}
