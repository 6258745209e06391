/*
 * Treats two view models as equal when their selectedDate values are equal, ignoring items and
 * every other field.
 */
package com.prilelin.client.features.agenda.calendar

object SelectedDateEquality : (CalendarView.ViewModel, CalendarView.ViewModel) -> Boolean {

    override fun invoke(
        state: CalendarView.ViewModel,
        newState: CalendarView.ViewModel
    ): Boolean = state.selectedDate == newState.selectedDate
}
