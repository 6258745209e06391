/*
 * Tells whether the view model holds a selected date; an empty string means none.
 */
package com.prilelin.client.features.agenda.calendar

object CalendarViewHasSelectedDate : (CalendarView.ViewModel) -> Boolean {
    override fun invoke(it: CalendarView.ViewModel): Boolean {
        return it.selectedDate.isNotEmpty()
    }
}
