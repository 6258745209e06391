/*
 * Keeps the calendar widget and title in step with the list. When a day header attaches as the
 * sticky header, the calendar scrolls to that day and the title shows its short date with year.
 * Detaching a header does nothing.
 */
package com.prilelin.client.features.agenda.calendar

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.stickyheaders.exposed.StickyHeaderListener
import com.prilelin.client.domain.datetime.formatShortDateYear
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.features.agenda.HeaderItem

import org.joda.time.DateTime

class AgendaStickyHeaderListener(
    private val recyclerView: RecyclerView,
    private val calendarView: CalendarView
) : StickyHeaderListener {

    override fun headerAttached(headerView: View, adapterPosition: Int): Unit = with(calendarView) {
        val headerItem = recyclerView.adapter.run {
            // The cast throws if the RecyclerView holds another adapter type. getOrNull turns an
            // out-of-range position into null, which the when below ignores.
            this as StickyHeaderHeterogeneousAdapter
            this.items?.getOrNull(adapterPosition)
        }
        // Only HeaderItem entries act; any other item at that position leaves the calendar and
        // title unchanged.
        when (headerItem) {
            is HeaderItem -> {
                val dateTime = DateTime(headerItem.timeMillis)
                viewCalendar.scrollToCalendar(
                    dateTime.year,
                    dateTime.monthOfYear,
                    dateTime.dayOfMonth,
                    false, false
                )
                // The title uses the same millis as the scroll target, so both show the same day.
                textTitle.text = formatShortDateYear(getIsoDateTime(headerItem.timeMillis))
            }
        }
    }

    override fun headerDetached(headerView: View, adapterPosition: Int) {}
}
