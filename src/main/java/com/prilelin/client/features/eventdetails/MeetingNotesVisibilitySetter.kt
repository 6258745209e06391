/*
 * Shows or hides the meeting notes view; hiding uses GONE, so the view also gives up its layout
 * space.
 */
package com.prilelin.client.features.eventdetails

import android.view.View

internal class MeetingNotesVisibilitySetter(private val meetingNotes: View) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        meetingNotes.visibility = if (visible) View.VISIBLE else View.GONE
    }

}
