// Stand-in for com.haibin.calendarview.CalendarView (the agenda's month calendar library), which no
// registry here serves. Written from the app's callers (features/agenda/calendar: CalendarView,
// CalendarViewScrollToSelected, CalendarViewSelectListenerSubscriber), not from the library's source.
package com.haibin.calendarview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import java.text.DateFormatSymbols

/**
 * A month calendar: a row of weekday names (Sunday first) above six weeks of days. The days of the
 * shown month are drawn dark, the days of the months around it grey. A tap selects the day (a day of
 * another month also shows that month) and calls the select listener; scrollToCalendar shows and
 * selects a given day.
 */
class CalendarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    interface OnCalendarSelectListener {
        fun onCalendarOutOfRange(calendar: Calendar?)
        fun onCalendarSelect(calendar: Calendar?, isClick: Boolean)
    }

    private companion object {
        private const val COLUMNS = 7
        private const val WEEKS = 6
        private const val ROW_HEIGHT_DP = 40f
    }

    private var selectListener: OnCalendarSelectListener? = null

    private var selected: Calendar = today()
    private var shownYear = selected.year
    private var shownMonth = selected.month

    // The 42 days in the grid, from the Sunday on or before the 1st of the shown month.
    private var days: List<Calendar> = daysOf(shownYear, shownMonth)

    private val density = resources.displayMetrics.density
    private val rowHeight = ROW_HEIGHT_DP * density

    private val weekdayNames: List<String> =
        DateFormatSymbols.getInstance().shortWeekdays.drop(1).take(COLUMNS).map { it.take(1) }

    private val accentColor: Int = TypedValue().let { value ->
        if (context.theme.resolveAttribute(android.R.attr.colorAccent, value, true)) value.data
        else Color.rgb(0x3F, 0x51, 0xB5)
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 14f * resources.displayMetrics.scaledDensity
    }
    private val selectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
    }

    /** The selected day. */
    val selectedCalendar: Calendar
        get() = selected

    fun setOnCalendarSelectListener(listener: OnCalendarSelectListener?) {
        selectListener = listener
    }

    /** Shows the month of the given day (month 1..12), selects that day and tells the listener. */
    fun scrollToCalendar(year: Int, month: Int, day: Int) {
        scrollToCalendar(year, month, day, false, true)
    }

    /**
     * Shows the month of the given day and selects it. The listener is told only when
     * invokeListener is true, and then as a selection that is not a click. The month is changed at
     * once, so smoothScroll makes no difference here.
     */
    fun scrollToCalendar(year: Int, month: Int, day: Int, smoothScroll: Boolean, invokeListener: Boolean) {
        select(Calendar(year, month, day))
        if (invokeListener) {
            selectListener?.onCalendarSelect(selected, false)
        }
    }

    private fun select(calendar: Calendar) {
        selected = calendar
        if (calendar.year != shownYear || calendar.month != shownMonth) {
            shownYear = calendar.year
            shownMonth = calendar.month
            days = daysOf(shownYear, shownMonth)
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = resolveSize(((WEEKS + 1) * rowHeight).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cellWidth = (width - paddingLeft - paddingRight) / COLUMNS.toFloat()
        val cellHeight = (height - paddingTop - paddingBottom) / (WEEKS + 1).toFloat()
        val textOffset = (textPaint.descent() + textPaint.ascent()) / 2
        val today = today()

        weekdayNames.forEachIndexed { column, name ->
            textPaint.color = Color.GRAY
            textPaint.isFakeBoldText = false
            canvas.drawText(
                name,
                paddingLeft + cellWidth * (column + 0.5f),
                paddingTop + cellHeight * 0.5f - textOffset,
                textPaint
            )
        }

        days.forEachIndexed { index, day ->
            val centerX = paddingLeft + cellWidth * (index % COLUMNS + 0.5f)
            val centerY = paddingTop + cellHeight * (index / COLUMNS + 1.5f)
            val isSelected = day == selected
            if (isSelected) {
                canvas.drawCircle(centerX, centerY, minOf(cellWidth, cellHeight) * 0.42f, selectionPaint)
            }
            textPaint.color = when {
                isSelected -> Color.WHITE
                day == today -> accentColor
                day.month != shownMonth -> Color.LTGRAY
                else -> Color.DKGRAY
            }
            textPaint.isFakeBoldText = day == today
            canvas.drawText(day.day.toString(), centerX, centerY - textOffset, textPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_UP -> {
                val day = dayAt(event.x, event.y) ?: return true
                select(day)
                performClick()
                selectListener?.onCalendarSelect(day, true)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean = super.performClick()

    private fun dayAt(x: Float, y: Float): Calendar? {
        val cellWidth = (width - paddingLeft - paddingRight) / COLUMNS.toFloat()
        val cellHeight = (height - paddingTop - paddingBottom) / (WEEKS + 1).toFloat()
        val column = ((x - paddingLeft) / cellWidth).toInt()
        val row = ((y - paddingTop) / cellHeight).toInt() - 1
        if (column !in 0 until COLUMNS || row !in 0 until WEEKS) return null
        return days[row * COLUMNS + column]
    }

    private fun daysOf(year: Int, month: Int): List<Calendar> {
        val cursor = java.util.Calendar.getInstance().apply {
            clear()
            set(year, month - 1, 1)
            add(java.util.Calendar.DAY_OF_MONTH, -(get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY))
        }
        return List(COLUMNS * WEEKS) {
            Calendar(
                cursor.get(java.util.Calendar.YEAR),
                cursor.get(java.util.Calendar.MONTH) + 1,
                cursor.get(java.util.Calendar.DAY_OF_MONTH)
            ).also { cursor.add(java.util.Calendar.DAY_OF_MONTH, 1) }
        }
    }

    private fun today(): Calendar = java.util.Calendar.getInstance().let {
        Calendar(it.get(java.util.Calendar.YEAR), it.get(java.util.Calendar.MONTH) + 1, it.get(java.util.Calendar.DAY_OF_MONTH))
    }
}
