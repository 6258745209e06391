/*
 * Shows a dialog for picking a month-and-year range, which may run to "present" or be marked as
 * having no dates. The static show builds the fragment, stores the three starting values through
 * argument delegates and shows it. onViewCreated fills the summary line, labels, toggles and two
 * date pickers from those values, then wires listeners that change startDate and endDate and keep
 * the toggles mutually consistent. OK sends a result derived from the dates and toggle states to
 * saveListener, while Cancel and dismissal both go to cancelListener, so the caller should assign
 * both listeners on the returned instance.
 */
package com.prilelin.client.common.platform.ui

import android.content.DialogInterface
import android.content.res.getDatePickerDayIdentifier
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.DatePicker
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.argument
import com.prilelin.client.domain.datetime.getCalendarFromStringDate
import com.prilelin.client.domain.datetime.getShortFormattedDatesRange
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateRangeDialogFragment : DialogFragment() {
    companion object {

        /**
         * Returns the shown instance so the caller can attach saveListener and cancelListener
         * after the dialog is already on screen.
         */
        fun show(
            fragmentManager: FragmentManager,
            startDate: String?,
            endDate: String?,
            isPresent: Boolean?
        ): DateRangeDialogFragment {
            val dialog = DateRangeDialogFragment().apply {
                this.startDate = startDate
                this.endDate = endDate
                this.isPresent = isPresent
            }
            dialog.show(fragmentManager, "DateRangeDialogFragment")

            return dialog
        }
    }

    /**
     * These values start as the caller's inputs, and the picker and toggle listeners then
     * overwrite them with the user's current choice; the pickers write them as "month/year" with a
     * 1-based month.
     */
    private var startDate: String? by argument()
    private var endDate: String? by argument()
    private var isPresent: Boolean? by argument()

    /**
     * "MMMM" gives the full month name for the From/To labels, and "MMM" gives the abbreviated
     * name for the "start — present" summary; Locale.US fixes the month names whatever the device
     * language.
     */
    private val fullDateFormat = SimpleDateFormat("MMMM, yyyy", Locale.US)
    private val shortDateFormat = SimpleDateFormat("MMM, yyyy", Locale.US)

    /**
     * Receives start, end and a flag that is true when either "present" or no-dates-present is
     * checked; only the OK button invokes it.
     */
    var saveListener: ((String?, String?, Boolean) -> Unit)? = null
    var cancelListener: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_date_range, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both calendars are computed once here and are used only to give the pickers their
        // starting position.
        val startDateCalendar = getCalendarFromStringDate(startDate)
        val endDateCalendar = getCalendarFromStringDate(endDate)

        val dateTextView = view.findViewById<TextView>(R.id.textview_daterange_date)
        // The summary shows "start — present" when ongoing with a start date, a prompt when
        // neither date is set, and otherwise the formatted range.
        dateTextView.text = when {
            !startDate.isNullOrEmpty() && isPresent == true -> {
                buildString {
                    startDate?.takeIf { it.isNotEmpty() }?.let {
                        append(shortDateFormat.format(getCalendarFromStringDate(it).time))
                        append(" — ")
                    }
                    append(getString(R.string.present))
                }
            }
            startDate.isNullOrEmpty() && endDate.isNullOrEmpty() -> { getString(R.string.select_dates)
            }
            else -> {
                getShortFormattedDatesRange(startDate, endDate)
            }
        }

        val noDatesPast = view.findViewById<CheckedTextView>(R.id.textview_daterange_no_dates_past)
        // No-dates-past starts checked only when both dates are missing and isPresent is
        // explicitly false; a null isPresent leaves it unchecked.
        noDatesPast.isChecked = startDate.isNullOrEmpty() && endDate.isNullOrEmpty() && isPresent == false

        val noDatesPresent = view.findViewById<CheckedTextView>(R.id.textview_daterange_no_dates_present)
        // A missing start date combined with isPresent true means ongoing with no dates.
        noDatesPresent.isChecked = startDate.isNullOrEmpty() && isPresent == true

        val fromDate = view.findViewById<TextView>(R.id.textview_daterange_from_date)
        // When startDate is null, the label text is null and the label shows nothing.
        fromDate.text = startDate?.let {
            "${getString(R.string.from)} ${fullDateFormat.format(getCalendarFromStringDate(it).time)}"
        }

        val fromDatePicker = view.findViewById<DatePicker>(R.id.datepicker_daterange_from_date)
        // Hides the child view found via getDatePickerDayIdentifier, if it exists; the change
        // listener below ignores the day anyway.
        fromDatePicker.findViewById<View>(resources.getDatePickerDayIdentifier())?.visibility = View.GONE
        // maxDate is the current time, so no month after today can be chosen.
        fromDatePicker.maxDate = Date().time
        // For example, choosing March 2021 gives month 2 and stores "3/2021"; choosing a date also
        // clears both no-dates toggles, because a real date now exists.
        fromDatePicker.init(
            startDateCalendar.get(Calendar.YEAR),
            startDateCalendar.get(Calendar.MONTH),
            startDateCalendar.get(Calendar.DAY_OF_MONTH)
        ) { _, year, month, _ ->
            startDate = "${month + 1}/$year"
            dateTextView.text = getShortFormattedDatesRange(startDate, endDate)
            noDatesPast.isChecked = false
            noDatesPresent.isChecked = false
            fromDate.text = "${getString(R.string.from)} ${fullDateFormat.format(getCalendarFromStringDate(startDate).time)}"
        }

        val toDate = view.findViewById<TextView>(R.id.textview_daterange_to_date)
        toDate.text = when {
            isPresent == true -> getString(R.string.present)
            !endDate.isNullOrEmpty() -> "${getString(R.string.to)} ${fullDateFormat.format(getCalendarFromStringDate(endDate).time)}"
            else -> ""
        }

        val present = view.findViewById<CheckedTextView>(R.id.textview_daterange_present)
        // A null isPresent counts as not present.
        present.isChecked = isPresent ?: false
        // Turning "present" on clears endDate, so turning it off again shows a range with no end
        // until the To picker is used. This listener does not clear no-dates-present.
        present.setOnClickListener {
            present.isChecked = !present.isChecked
            if (present.isChecked) {
                noDatesPast.isChecked = false
                dateTextView.text = buildString {
                    startDate?.takeIf { it.isNotEmpty() }?.let {
                        append(shortDateFormat.format(getCalendarFromStringDate(it).time))
                        append(" — ")
                    }
                    append(getString(R.string.present))
                }
                toDate.text = getString(R.string.present)
                endDate = null
            } else {
                dateTextView.text = getShortFormattedDatesRange(startDate, endDate)
            }
        }

        val toDatePicker = view.findViewById<DatePicker>(R.id.datepicker_daterange_to_date)
        toDatePicker.findViewById<View>(resources.getDatePickerDayIdentifier())?.visibility = View.GONE
        toDatePicker.maxDate = Date().time
        toDatePicker.init(
            endDateCalendar.get(Calendar.YEAR),
            endDateCalendar.get(Calendar.MONTH),
            endDateCalendar.get(Calendar.DAY_OF_MONTH)
        ) { _, year, month, _ ->
            endDate = "${month + 1}/$year"
            dateTextView.text = getShortFormattedDatesRange(startDate, endDate)
            noDatesPast.isChecked = false
            noDatesPresent.isChecked = false
            // Choosing a concrete end date contradicts "present", so that toggle is unchecked as
            // well.
            present.isChecked = false
            toDate.text = "${getString(R.string.to)} ${fullDateFormat.format(getCalendarFromStringDate(endDate).time)}"
        }

        // Checking this toggle discards both dates, so unchecking it afterwards does not restore
        // them; the summary is rebuilt from the now-null values.
        noDatesPast.setOnClickListener {
            noDatesPast.isChecked = !noDatesPast.isChecked
            if (noDatesPast.isChecked) {
                noDatesPresent.isChecked = false
                present.isChecked = false
                dateTextView.text = getString(R.string.no_dates_past)
                fromDate.text = ""
                toDate.text = ""
                startDate = null
                endDate = null
            } else {
                dateTextView.text = getShortFormattedDatesRange(startDate, endDate)
            }
        }

        // This mirrors no-dates-past but turns on a different summary string, and on OK it makes
        // the third result value true.
        noDatesPresent.setOnClickListener {
            noDatesPresent.isChecked = !noDatesPresent.isChecked
            if (noDatesPresent.isChecked) {
                noDatesPast.isChecked = false
                present.isChecked = false
                dateTextView.text = getString(R.string.no_dates_present)
                fromDate.text = ""
                toDate.text = ""
                startDate = null
                endDate = null
            } else {
                dateTextView.text = getShortFormattedDatesRange(startDate, endDate)
            }
        }

        // Does not dismiss the dialog itself; the caller's cancelListener is responsible for that.
        view.findViewById<View>(R.id.textview_daterange_cancel).setOnClickListener { cancelListener?.invoke() }

        // With no-dates-past checked, both dates are sent as null. With no-dates-present checked,
        // the start date is null and the flag is true. Otherwise the current startDate and endDate
        // are sent unchanged.
        view.findViewById<View>(R.id.textview_daterange_ok).setOnClickListener {
            saveListener?.invoke(
                if (noDatesPresent.isChecked || noDatesPast.isChecked) null
                else startDate,
                if (noDatesPast.isChecked) null
                else endDate,
                present.isChecked || noDatesPresent.isChecked
            )
        }

        // The arrow icon is chosen from the picker's visibility before it is toggled, so it shows
        // the state the picker is about to enter. The "present" toggle and the To picker are
        // always hidden, so only one section is open at a time.
        fromDate.setOnClickListener {
            fromDate.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(
                    view.context,
                    if (fromDatePicker.visibility == View.GONE) R.drawable.ic_arrow_drop_down_up
                    else R.drawable.ic_arrow_drop_down
                ),
                null
            )

            fromDatePicker.visibility = if (fromDatePicker.visibility == View.GONE) View.VISIBLE else View.GONE
            present.visibility = View.GONE
            toDatePicker.visibility = View.GONE
        }

        // The "present" toggle lives in the To section and is toggled together with the To picker,
        // while the From picker is closed.
        toDate.setOnClickListener {
            toDate.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(
                    view.context,
                    if (toDatePicker.visibility == View.GONE) R.drawable.ic_arrow_drop_down_up
                    else R.drawable.ic_arrow_drop_down
                ),
                null
            )
            present.visibility = if (present.visibility == View.GONE) View.VISIBLE else View.GONE
            toDatePicker.visibility = if (toDatePicker.visibility == View.GONE) View.VISIBLE else View.GONE
            fromDatePicker.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        // This is done in onStart because the dialog window exists by then; it makes the dialog
        // span the full width and fit its content in height.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Back-press and outside-touch cancellations reach the same cancelListener as the Cancel
     * button.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelListener?.invoke()
    }
}
