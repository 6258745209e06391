/*
 * Builds a LoadMoreBottomDataRequested event from the calendar's selected moment as an ISO
 * date-time. The incoming position and view model are ignored.
 */
package com.prilelin.client.features.agenda.calendar

import com.prilelin.client.domain.datetime.getIsoDateTime

class LoadMoreBottomRequestMapper(
    private val calendarView: CalendarView
) : (Pair<Int, CalendarView.ViewModel>) -> CalendarView.UiEvent.LoadMoreBottomDataRequested {

    override fun invoke(pair: Pair<Int, CalendarView.ViewModel>): CalendarView.UiEvent.LoadMoreBottomDataRequested {
        return CalendarView.UiEvent.LoadMoreBottomDataRequested(getIsoDateTime(calendarView.viewCalendar.selectedCalendar.timeInMillis))
    }
}
