/*
 * Converts a selected time in milliseconds into a selected-date event that carries an ISO
 * date-time string; the paired view model is not used.
 */
package com.prilelin.client.features.agenda.calendar

import com.prilelin.client.domain.datetime.getIsoDateTime

class CalendarViewDateSelectedMapper : (Pair<Long, CalendarView.ViewModel>) -> CalendarView.UiEvent.SelectedDateChanged {
    override fun invoke(pair: Pair<Long, CalendarView.ViewModel>): CalendarView.UiEvent.SelectedDateChanged {
        val milli = pair.first
        val iso =
            getIsoDateTime(milli)
        return CalendarView.UiEvent.SelectedDateChanged(iso)
    }
}
