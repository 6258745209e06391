// Stand-in for ca.antonious.materialdaypicker.MaterialDayPicker (the weekday picker library), which
// no registry here serves. Written from the app's callers (features/customeventrepetition and
// common/vendor/rrule/WeekDay.kt), not from the library's source.
package ca.antonious.materialdaypicker

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormatSymbols
import java.util.Calendar

/**
 * A row of seven day toggles, Sunday first. A tap turns a day on or off and tells the listener the
 * days now selected, in week order.
 */
class MaterialDayPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Each Weekday's calendarDay indexes the locale's short weekday names, and the first letter
     * labels that day's view; selectedDays alone holds the selection, which starts empty, and
     * showSelection repaints one day's view from it, filled with the theme accent, or a fixed
     * fallback colour, when selected.
     */
    enum class Weekday(internal val calendarDay: Int) {
        SUNDAY(Calendar.SUNDAY),
        MONDAY(Calendar.MONDAY),
        TUESDAY(Calendar.TUESDAY),
        WEDNESDAY(Calendar.WEDNESDAY),
        THURSDAY(Calendar.THURSDAY),
        FRIDAY(Calendar.FRIDAY),
        SATURDAY(Calendar.SATURDAY)
    }

    interface DaySelectionChangedListener {
        fun onDaySelectionChanged(selectedDays: List<Weekday>)
    }

    private var daySelectionChangedListener: DaySelectionChangedListener? = null
    private val selectedDays = mutableSetOf<Weekday>()
    private val dayViews = mutableMapOf<Weekday, TextView>()

    private val accentColor: Int = TypedValue().let { value ->
        if (context.theme.resolveAttribute(android.R.attr.colorAccent, value, true)) value.data
        else Color.rgb(0x3F, 0x51, 0xB5)
    }

    init {
        orientation = HORIZONTAL
        val names = DateFormatSymbols.getInstance().shortWeekdays
        val size = (40 * resources.displayMetrics.density).toInt()
        Weekday.values().forEach { day ->
            val view = TextView(context).apply {
                text = names[day.calendarDay].take(1)
                gravity = Gravity.CENTER
                isClickable = true
                setOnClickListener { toggle(day) }
            }
            addView(view, LayoutParams(0, size, 1f))
            dayViews[day] = view
            showSelection(day)
        }
    }

    fun setDaySelectionChangedListener(listener: DaySelectionChangedListener) {
        daySelectionChangedListener = listener
    }

    private fun toggle(day: Weekday) {
        if (!selectedDays.remove(day)) {
            selectedDays.add(day)
        }
        showSelection(day)
        daySelectionChangedListener?.onDaySelectionChanged(Weekday.values().filter { it in selectedDays })
    }

    private fun showSelection(day: Weekday) {
        val view = dayViews.getValue(day)
        val isSelected = day in selectedDays
        view.isSelected = isSelected
        view.setTextColor(if (isSelected) Color.WHITE else Color.DKGRAY)
        view.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (isSelected) accentColor else Color.TRANSPARENT)
        }
    }
}
