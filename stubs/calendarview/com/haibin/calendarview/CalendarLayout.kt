// Stand-in for com.haibin.calendarview.CalendarLayout (the agenda's month calendar library), which
// no registry here serves. Written from the app's callers (features/agenda/calendar, which only
// finds it in the layout), not from the library's source.
package com.haibin.calendarview

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The container that holds the month calendar above the content below it, stacked vertically.
 */
class CalendarLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }
}
