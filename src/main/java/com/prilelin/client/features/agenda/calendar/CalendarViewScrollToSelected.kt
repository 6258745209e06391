/*
 * Scrolls the calendar widget to the model's selected date. It parses the ISO string and splits it
 * into year, month and day with Joda-Time.
 */
package com.prilelin.client.features.agenda.calendar

import com.prilelin.client.domain.datetime.parseIsoDateTime

import java.util.Date

import org.joda.time.DateTime

class CalendarViewScrollToSelected(
    private val view: com.haibin.calendarview.CalendarView
) : (CalendarView.ViewModel) -> Unit {
    override fun invoke(model: CalendarView.ViewModel) {
        // If the date cannot be parsed, the current time is used. Joda months run from 1 to 12.
        val dateTime = parseIsoDateTime(model.selectedDate) ?: Date()
        val current = DateTime(dateTime.time)
        view.scrollToCalendar(
            current.year,
            current.monthOfYear,
            current.dayOfMonth,
            false,
            false
        )
    }
}
