/*
 * Compares two view models by selected date string alone, using the same rule as
 * CalendarViewSelectedDateComparator.
 */
package com.prilelin.client.features.agenda.calendar

object CalendarViewSelectedDateEquality : ((CalendarView.ViewModel, CalendarView.ViewModel) -> Boolean) {
    override fun invoke(state: CalendarView.ViewModel, newState: CalendarView.ViewModel): Boolean {
        return state.selectedDate == newState.selectedDate
    }
}
