/*
 * Renders one employment entry in the contact data list each time its view holder is bound. It
 * compares the row's adapter position with the neighbouring items to decide whether the row opens,
 * closes or stands alone in its group. That decision picks the border drawable and whether the
 * title and icon show. The company's start date, end date and present flag become one date line
 * with an optional duration. The job title and company name become a styled text, and a missing
 * company shows placeholder texts in a dimmer colour.
 */
package com.prilelin.client.features.contactdatafields.datapage

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.visibility
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.datetime.getCalendarFromStringDate
import com.prilelin.client.domain.datetime.getCompaniesPeriodDate
import com.prilelin.client.domain.datetime.isOneMonthPeriodDuration
import com.prilelin.client.features.contactdatafields.datapage.ContactDataPageView.ContactDataFieldItem
import com.prilelin.client.features.contactdatafields.datapage.ContactDataPageView.ContactEmploymentFieldItem

import java.text.SimpleDateFormat
import java.util.Calendar
import org.joda.time.DateTime
import org.joda.time.Period

/**
 * Holds the views and formatter found once by EmploymentFieldInitializer; the adapter is read on
 * every bind to look at the rows around this one.
 */
internal class EmploymentFieldBinder(
        private val adapter: HeterogeneousAdapter,
        private val delegate: AdapterDelegateViewHolder<ContactEmploymentFieldItem>,
        private val titleView: TextView,
        private val iconView: ImageView,
        private val valueView: TextView,
        private val typeView: TextView,
        private val labelView: TextView,
        private val dateFormat: SimpleDateFormat
) : Function1<List<Any>, Unit> {

    /**
     * Payloads are ignored, so every bind, partial or full, redraws all views of the row.
     */
    override fun invoke(payloads: List<Any>): Unit = with(delegate) {
        val curSection = item.field.groupId

        // getOrNull returns null past either end of the list, so no bounds check is needed here;
        // the two list edges are settled by the position tests below.
        val preItem = adapter.items.getOrNull(adapterPosition - 1)
        val nextItem = adapter.items.getOrNull(adapterPosition + 1)

        var first = true
        var last = false

        // A row starts its group unless the row above is a field of the same group; any other kind
        // of item above leaves it as first.
        if (preItem is ContactDataFieldItem && preItem.field.groupId == curSection) {
            first = false
        }
        // The next item only closes the section when it is a field of another group.
        if (nextItem is ContactDataFieldItem && nextItem.field.groupId != curSection) {
            last = true
        }

        // The list edges override the neighbour tests, so the only row of a one-item list is both
        // first and last, hence alone.
        if (adapterPosition == 0) {
            first = true
        }
        if (adapterPosition == adapter.items.size - 1) {
            last = true
        }
        val isAlone = first && last

        val fields: StringBuilder = StringBuilder()
        // Dates use the month-and-year formatter passed in; for example a start of March 2020 and
        // an end of June 2021 give "March, 2020 — June, 2021" and then the duration.
        item.field.company?.startDate?.takeIf { it.isNotEmpty() }?.let { date ->
            fields.append(dateFormat.format(getCalendarFromStringDate(date).time))
        }


        when {
            // With only an end date the line reads "... — June, 2021", and with only a start date
            // and no present flag it reads "March, 2020 — ..."; neither case gets a duration.
            item.field.company?.startDate.isNullOrEmpty() && item.field.company?.endDate?.isNotEmpty() == true -> {
                fields.append("... — ")
            }
            item.field.company?.startDate?.isNotEmpty() == true -> {
                when {
                    item.field.company?.endDate.isNullOrEmpty() && item.field.company?.isPresent != true -> fields.append(" — ...")
                    item.field.company?.isPresent == true -> fields.append(" — ")
                    item.field.company?.endDate?.isNotEmpty() == true -> fields.append(" — ")
                }
            }
        }

        item.field.company?.endDate?.takeIf { it.isNotEmpty() }?.let { date ->
            fields.append(dateFormat.format(getCalendarFromStringDate(date).time))
        }

        item.field.company?.takeIf { it.isPresent }?.let { _ ->
            fields.append(getString(R.string.present))
        }

        when {
            // A duration needs a start date plus either an end date or the present flag; with the
            // present flag the current time is used as the end.
            item.field.company?.startDate?.isNotEmpty() == true &&
                    (item.field.company?.endDate?.isNotEmpty() == true || item.field.company?.isPresent == true) -> {
                val startCal = getCalendarFromStringDate(item.field.company?.startDate)
                val endCal = if (item.field.company?.isPresent == true) Calendar.getInstance() else getCalendarFromStringDate(item.field.company?.endDate)

                fields.apply {
                    append(" · ")

                    if (isOneMonthPeriodDuration(startCal.timeInMillis, endCal.timeInMillis)) {
                        append(getString(R.string.one_month))
                    } else {
                        // The span from start to end is turned into a Joda Period and subtracted
                        // from now, and that earlier instant in millis is what the formatting
                        // helper receives.
                        append(getCompaniesPeriodDate(DateTime.now().minus(Period(startCal.timeInMillis, endCal.timeInMillis)).millis))
                    }
                }
            }
        }

        // Alone rows get a fully rounded border, first rows round the top, last rows round the
        // bottom, and middle rows draw only the sides.
        itemView.background = ContextCompat.getDrawable(context,
                when {
                    isAlone -> R.drawable.background_rounded_full_bordered
                    first -> R.drawable.background_rounded_top_bordered
                    last -> R.drawable.background_rounded_botom_bordered
                    else -> R.drawable.background_sides_bordered
                }
        )
        titleView.visibility(isAlone || first)
        // INVISIBLE rather than GONE keeps the icon's space, so the rest of a non-first row does
        // not shift sideways.
        iconView.visibility = if (!isAlone && !first) View.INVISIBLE else View.VISIBLE

        // The " at " joiner needs a title, a company name and a contactId. The company name itself
        // shows only with a contactId, coloured and bold over the same range. A non-null company
        // with none of these gives an empty text.
        fun createCompanyMessage() = SpannableStringBuilder().apply {
            if (item.field.company == null) append(itemView.resources.getString(R.string.no_value))
            if (item.field.company?.title.isNullOrEmpty().not()) append(item.field.company?.title)
            if (item.field.company?.title.isNullOrEmpty().not() && item.field.company?.companyName.isNullOrEmpty().not() && item.field.company?.contactId.isNullOrEmpty().not()) {
                append(" ${itemView.resources.getString(R.string.at)} ")
            }
            if (item.field.company?.companyName.isNullOrEmpty().not() && item.field.company?.contactId.isNullOrEmpty().not()) {
                val boldStart = length
                val colorStart = length
                append(item.field.company?.companyName)
                setSpan(ForegroundColorSpan(ContextCompat.getColor(itemView.context,
                        R.color.cpv_text_action)), colorStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), boldStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }

        // A missing company shows the no-value text in the dimmer label colour instead of the
        // normal text colour.
        valueView.setTextColor(ContextCompat.getColor(context,
                if (item.field.company == null)
                    R.color.cpv_text_label_50
                else
                    R.color.cpv_text))
        valueView.text = SpannedString(createCompanyMessage())
        // Trim drops spaces left at either end by the separators, and an empty result falls back
        // to the no-dates text.
        typeView.text = fields.trim().toString()
                .takeIf { it.isNotEmpty() }
                ?: itemView.context.getString(R.string.no_dates)
        labelView.visibility(item.field.company?.isPrimary)
    }
}
