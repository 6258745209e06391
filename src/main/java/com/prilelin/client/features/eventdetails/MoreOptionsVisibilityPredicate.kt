/*
 * True only for a non-phone event whose calendar is non-null and flagged as a nimble calendar.
 */
package com.prilelin.client.features.eventdetails

internal class MoreOptionsVisibilityPredicate(private val view: EventDetailsView) : (EventDetailsView.ViewModel) -> Boolean {
    override fun invoke(it: EventDetailsView.ViewModel): Boolean {
        return it.calendar?.isNimbleCalendar == true && !view.phoneEvent
    }

}
