/*
 * Finds where the selected day's header sits among the adapter's current items. It scans from the
 * start and compares each HeaderItem's millis with the parsed selectedDate through isSameDay.
 */
package com.prilelin.client.features.agenda.calendar

import androidx.recyclerview.widget.RecyclerView

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.domain.datetime.isSameDay
import com.prilelin.client.domain.datetime.parseIsoDateTime
import com.prilelin.client.features.agenda.HeaderItem

import java.util.Date

class SelectedDayPositionFinder(private val recyclerView: RecyclerView) : (CalendarView.ViewModel) -> Int {

    // Position of the header of the selected day (today if unparsable), or -1 if there is none.
    override fun invoke(state: CalendarView.ViewModel): Int {
        val adapter = (recyclerView.adapter as StickyHeaderHeterogeneousAdapter)
        // A null item list counts as empty and gives -1. Only the first matching header is
        // returned, so any later header for the same day is never reached.
        return adapter.items.orEmpty().indexOfFirst {
            when (it) {
                is HeaderItem -> {
                    // selectedDate is parsed again for every header checked, and the current time
                    // is read again on each fallback.
                    isSameDay(parseIsoDateTime(state.selectedDate)?.time ?: Date().time, it.timeMillis)
                }
                else -> false
            }
        }
    }
}
