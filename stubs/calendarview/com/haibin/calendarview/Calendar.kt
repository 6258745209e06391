// Stand-in for com.haibin.calendarview.Calendar (the agenda's month calendar library), which no
// registry here serves. Written from the app's callers (features/agenda/calendar), not from the
// library's source.
package com.haibin.calendarview

/**
 * One day of the calendar; month runs from 1 to 12.
 */
class Calendar(
    val year: Int,
    val month: Int,
    val day: Int
) {
    /** Local midnight at the start of this day, in epoch milliseconds. */
    val timeInMillis: Long
        get() = java.util.Calendar.getInstance().apply {
            clear()
            set(year, month - 1, day)
        }.timeInMillis

    override fun equals(other: Any?): Boolean =
        other is Calendar && other.year == year && other.month == month && other.day == day

    override fun hashCode(): Int = (year * 12 + month) * 31 + day

    override fun toString(): String = "%04d-%02d-%02d".format(year, month, day)
}
