/*
 * Uses the same rule as the more-options check: true only for a non-phone event on a non-null
 * nimble calendar.
 */
package com.prilelin.client.features.eventdetails

internal class SaveMenuItemVisibilityPredicate(private val view: EventDetailsView) : (EventDetailsView.ViewModel) -> Boolean {
    override fun invoke(it: EventDetailsView.ViewModel): Boolean {
        return it.calendar?.isNimbleCalendar == true && !view.phoneEvent
    }

}
