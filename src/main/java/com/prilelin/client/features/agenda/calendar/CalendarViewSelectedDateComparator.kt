/*
 * Treats two view models as equal when their selected date strings match. All other fields are
 * ignored.
 */
package com.prilelin.client.features.agenda.calendar

object CalendarViewSelectedDateComparator : (CalendarView.ViewModel, CalendarView.ViewModel) -> Boolean {
    override fun invoke(state: CalendarView.ViewModel, newState: CalendarView.ViewModel): Boolean {
        return state.selectedDate == newState.selectedDate
    }
}
