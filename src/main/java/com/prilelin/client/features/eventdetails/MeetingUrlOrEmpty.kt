/*
 * Gives the view model's meeting URL, with an empty string in place of null.
 */
package com.prilelin.client.features.eventdetails

import com.prilelin.client.features.eventdetails.EventDetailsView.ViewModel

object MeetingUrlOrEmpty : (ViewModel) -> String {
    override fun invoke(viewModel: ViewModel) = viewModel.meetingUrl ?: ""
}
