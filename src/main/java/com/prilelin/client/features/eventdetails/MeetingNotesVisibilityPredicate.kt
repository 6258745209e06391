/*
 * Ignores the view model and returns true only when the view is not showing a phone event.
 */
package com.prilelin.client.features.eventdetails

internal class MeetingNotesVisibilityPredicate(private val view: EventDetailsView) : (EventDetailsView.ViewModel) -> Boolean {
    override fun invoke(it: EventDetailsView.ViewModel): Boolean {
        return !view.phoneEvent
    }

}
