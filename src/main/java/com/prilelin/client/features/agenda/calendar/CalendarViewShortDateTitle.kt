/*
 * Formats the model's selected date as a short date with year. If formatting returns null, the
 * title is empty.
 */
package com.prilelin.client.features.agenda.calendar

import com.prilelin.client.domain.datetime.formatShortDateYear

object CalendarViewShortDateTitle : (CalendarView.ViewModel) -> String {
    override fun invoke(it: CalendarView.ViewModel): String {
        return formatShortDateYear(it.selectedDate) ?: ""
    }
}
