/*
 * Sends ActivityClicked with the tapped activity and the calendar's currently selected moment,
 * converted from epoch millis to an ISO date-time string.
 */
package com.prilelin.client.features.agenda.calendar

import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.features.agenda.ActivityItem

class ActivityItemClickHandler(private val calendarView: CalendarView) : (ActivityItem) -> Unit {

    override fun invoke(item: ActivityItem) = with(calendarView) {
        uiEvents.accept(CalendarView.UiEvent.ActivityClicked(item.activity, getIsoDateTime(viewCalendar.selectedCalendar.timeInMillis)))
    }
}
