/*
 * Tapping an empty day placeholder sends AddNewActivityClicked with the placeholder's own day as
 * an ISO date-time, not the calendar selection.
 */
package com.prilelin.client.features.agenda.calendar

import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.features.agenda.EmptyItem

class EmptyItemClickHandler(private val calendarView: CalendarView) : (EmptyItem) -> Unit {

    override fun invoke(item: EmptyItem) = with(calendarView) {
        uiEvents.accept(CalendarView.UiEvent.AddNewActivityClicked(getIsoDateTime(item.timeMillis)))
    }
}
