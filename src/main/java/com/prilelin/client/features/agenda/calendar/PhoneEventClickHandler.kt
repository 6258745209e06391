/*
 * Sends PhoneEventClicked with the tapped phone event and the calendar's selected moment,
 * converted from epoch millis to an ISO date-time.
 */
package com.prilelin.client.features.agenda.calendar

import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.features.agenda.PhoneEventItem

class PhoneEventClickHandler(private val calendarView: CalendarView) : (PhoneEventItem) -> Unit {

    override fun invoke(item: PhoneEventItem) = with(calendarView) {
        uiEvents.accept(CalendarView.UiEvent.PhoneEventClicked(item.event, getIsoDateTime(viewCalendar.selectedCalendar.timeInMillis)))
    }
}
