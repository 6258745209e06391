/*
 * Lets a selected time through only when it falls on a different day from the model's selected
 * date, so choosing the same day again is dropped.
 */
package com.prilelin.client.features.agenda.calendar

import com.prilelin.client.domain.datetime.isSameDay
import com.prilelin.client.domain.datetime.parseIsoDateTime

import java.util.Date

class CalendarViewDifferentDayFilter : (Pair<Long, CalendarView.ViewModel>) -> Boolean {
    override fun invoke(pair: Pair<Long, CalendarView.ViewModel>): Boolean {
        val milli = pair.first
        // If the stored date cannot be parsed, it is compared with the current time instead.
        val current = parseIsoDateTime(pair.second.selectedDate) ?: Date()
        return !isSameDay(milli, current.time)
    }
}
