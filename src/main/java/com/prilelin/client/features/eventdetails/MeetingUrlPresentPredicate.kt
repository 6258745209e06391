/*
 * True only when the meeting URL is non-null and non-empty; a null URL yields false.
 */
package com.prilelin.client.features.eventdetails

import com.prilelin.client.features.eventdetails.EventDetailsView.ViewModel

object MeetingUrlPresentPredicate : (ViewModel) -> Boolean {
    override fun invoke(viewModel: ViewModel) = viewModel.meetingUrl?.isNotEmpty() == true
}
