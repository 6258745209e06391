/*
 * Builds a LoadMoreTopDataRequested event from the calendar's selected moment as an ISO date-time,
 * ignoring the incoming position and view model.
 */
package com.prilelin.client.features.agenda.calendar

import com.prilelin.client.domain.datetime.getIsoDateTime

class LoadMoreTopRequestMapper(
    private val calendarView: CalendarView
) : (Pair<Int, CalendarView.ViewModel>) -> CalendarView.UiEvent.LoadMoreTopDataRequested {

    override fun invoke(pair: Pair<Int, CalendarView.ViewModel>): CalendarView.UiEvent.LoadMoreTopDataRequested {
        return CalendarView.UiEvent.LoadMoreTopDataRequested(getIsoDateTime(calendarView.viewCalendar.selectedCalendar.timeInMillis))
    }
}
