/*
 * Shows a contact's companies in a RecyclerView, with present companies first and past ones after,
 * and primary entries first within each group. setCompanies resets the list's dividers and layout
 * manager, then builds a HeterogeneousAdapter with one delegate for CompanyItem rows and gives it
 * the ordered items. Each bind reads the adapter's item list to compare a row with the one before
 * it, so the section headers depend on the ordering built at the end of setCompanies. Each row
 * shows a date range with a duration, an optional section header, an avatar, a styled "title at
 * company" line and a primary label.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.visibility
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.domain.datetime.getCalendarFromStringDate
import com.prilelin.client.domain.datetime.getCompaniesPeriodDate
import com.prilelin.client.domain.datetime.isOneMonthPeriodDuration
import com.prilelin.client.domain.entities.ContactCompanyEntity
import org.joda.time.DateTime
import org.joda.time.Period
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ContactCompaniesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // setCompanies finds recyclerview_container in this inflated layout with !!, so the layout
        // must contain that id.
        FrameLayout.inflate(context, R.layout.customview_recycler_container, this)
    }

    /**
     * Wraps an entity so the adapter delegate can match this row type.
     */
    class CompanyItem(val company: ContactCompanyEntity) : HeterogeneousAdapter.Item

    /**
     * Every call replaces the decorations, layout manager and adapter, so repeated calls start
     * from a fresh list.
     */
    fun setCompanies(companies: List<ContactCompanyEntity>, itemClickListener: (ContactCompanyEntity)->Unit) {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview_container)!!.apply {
            // Clearing the decorations first keeps repeated calls from stacking dividers.
            removeItemDecorations()
            addItemDecoration(LineDividerItemDecoration())
            setLayoutManager(LinearLayoutManager(context))
        }

        val adapter = HeterogeneousAdapter()
        adapter.addDelegate(
            adapterDelegate<CompanyItem, HeterogeneousAdapter.Item>(R.layout.item_contact_company) {
                // These lookups and the formatter run once per created view holder, not on every
                // bind.
                val textPresentCompany = findViewById<TextView>(R.id.textview_itemcontactcompany_present_company)
                val imageAvatar = findViewById<AvatarView>(R.id.imageview_itemcontactcompany_avatar)
                val avatarTextSize = 8
                val textName = findViewById<TextView>(R.id.textview_itemcontactcompany_name)
                val textDescription = findViewById<TextView>(R.id.textview_itemcontactcompany_description)
                val textPrimary = findViewById<TextView>(R.id.textview_itemcontactcompany_primary_label)
                // The US locale keeps month names in English whatever the device locale is, giving
                // text such as "March, 2020".
                val dateFormat = SimpleDateFormat("MMMM, yyyy", Locale.US)
                itemView.setOnClickListener {
                    // The elvis operator binds tighter than the comparison, so a null contactId
                    // counts as 0 and the click is ignored. A click is forwarded only when
                    // contactId has at least one element.
                    if (item.company.contactId?.count { true } ?: 0 > 0) {
                        itemClickListener(item.company)
                    }
                }
                bind {
                    val items = adapter.items
                    // At position 0, getOrNull(-1) returns null, so the previous row counts as not
                    // present.
                    val wasPrevItemPresent = if (items.getOrNull(adapterPosition - 1) is CompanyItem) {
                        (items.getOrNull(adapterPosition - 1) as CompanyItem).company.isPresent
                    } else
                        false

                    val text = StringBuilder()
                    // A start date is formatted only if it contains "/". A start date without "/"
                    // still counts as non-empty in the checks below.
                    item.company.startDate?.takeIf { it.contains("/") }?.let {
                        text.append(dateFormat.format(getCalendarFromStringDate(it).time))
                    }
                    when {
                        // Only one-sided ranges get an ellipsis: a missing start with an end gives
                        // "... — June, 2021", and a start with no end on a past job gives "March,
                        // 2020 — ...".
                        item.company.startDate.isNullOrEmpty() && !item.company.endDate.isNullOrEmpty() -> text.append("... — ")
                        !item.company.startDate.isNullOrEmpty() && item.company.endDate.isNullOrEmpty() && !item.company.isPresent -> text.append(" — ...")
                    }
                    // The dash joins a start date to an end date or to the present marker, as in
                    // "March, 2020 — June, 2021".
                    item.company.startDate?.takeIf { it.isNotEmpty() }?.takeIf { !item.company.endDate.isNullOrEmpty() || item.company.isPresent }?.let { text.append(" — ") }
                    item.company.endDate?.takeIf { it.contains("/") }?.let{ text.append(dateFormat.format(getCalendarFromStringDate(it).time)) }

                    text.takeIf { item.company.isPresent }?.run {
                        append(" ").append(getString(R.string.present))
                    }
                    // Duration is shown only when the start date and either an end date or "present" are known
                    if (!item.company.startDate.isNullOrEmpty()
                        && item.company.startDate?.contains("/") == true
                        && (!item.company.endDate.isNullOrEmpty()
                                && item.company.endDate?.contains("/") == true
                                || item.company.isPresent)
                    ) {
                        // The condition above ensures the start date is non-empty and contains "/"
                        // before it is parsed.
                        val periodStartDate = getCalendarFromStringDate(item.company.startDate)

                        // For a present job, the duration runs up to the current time.
                        val periodEndDate = if (item.company.isPresent)
                            Calendar.getInstance()
                        else
                            getCalendarFromStringDate(item.company.endDate)

                        // The dot separator is added only when a duration follows it.
                        text.append(" · ")
                        when {
                            // The one-month check uses both ends. Any other duration label is
                            // derived from now less the span from start to end.
                            isOneMonthPeriodDuration(periodStartDate.timeInMillis, periodEndDate.timeInMillis) -> text.append(
                                getString(
                                    R.string.one_month
                                )
                            )
                            else -> text.append(getCompaniesPeriodDate(DateTime.now().minus(Period(periodStartDate.timeInMillis, periodEndDate.timeInMillis)).millis))
                        }
                    }
                    // The text is captured untrimmed. It is trimmed at the end of bind, so
                    // surrounding spaces are dropped and blank text falls back to no_dates.
                    val description = text.toString()

                    // The header text follows the row's present flag. Its visibility is set
                    // separately, so it is shown only at section starts.
                    textPresentCompany.text = getString(if (item.company.isPresent) R.string.present_companies else R.string.past_companies)

                    // Section header for the first item and where present companies turn into past ones
                    textPresentCompany.visibility(adapterPosition == 0 || item.company.isPresent != wasPrevItemPresent)

                    // Present companies get the blue briefcase icon and past ones the grey icon.
                    textPresentCompany.setCompoundDrawablesRelativeWithIntrinsicBounds( if (item.company.isPresent)
                        ContextCompat.getDrawable(itemView.context, R.drawable.ic_business_case_blue) else
                        ContextCompat.getDrawable(itemView.context, R.drawable.ic_business_case_grey),
                        null,
                        null,
                        null
                    )

                    // A missing company name is passed to the avatar as an empty string.
                    imageAvatar.setAvatar(item.company.avatarUrl, item.company.companyName.orEmpty(), textSize = avatarTextSize)
                    // Builds "title at company": " at " is added only when both the title and the
                    // company name are non-empty.
                    textName.text = SpannableStringBuilder().run {
                        if (item.company.title?.count { true } ?: 0 > 0)
                            append(item.company.title)
                        if (item.company.title?.count { true } ?: 0 > 0 && (item.company.companyName?.count { true } ?: 0 > 0)) {
                            append(" ").append(itemView.resources.getString(R.string.at)).append(" ")
                        }
                        if (item.company.companyName?.count { true } ?: 0 > 0) {
                            val boldSpan = StyleSpan(Typeface.BOLD)
                            // Both spans start at the length before the name is appended and end
                            // at the length after it, so they cover only the company name.
                            val boldStart = length
                            val colorSpan = ForegroundColorSpan(ContextCompat.getColor(itemView.context, R.color.cpv_text_action))
                            val colorStart = length
                            append(item.company.companyName)
                            setSpan(
                                colorSpan,
                                colorStart,
                                length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                            setSpan(
                                boldSpan,
                                boldStart,
                                length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                        }
                        // Copies the builder into an immutable SpannedString for the TextView.
                        SpannedString(this)
                    }
                    textDescription.text = description.trim().ifEmpty { itemView.context.getString(R.string.no_dates) }

                    textPrimary.visibility(item.company.isPrimary)
                }
            }
        )
        // Present companies come first, then past ones. sortedByDescending on a Boolean puts true
        // first and is stable, so primary entries lead each group in input order. For example,
        // [pastA, presentB, presentC(primary)] becomes [C, B, A].
        val items = mutableListOf<HeterogeneousAdapter.Item>()
        companies.filter { it.isPresent }.sortedByDescending { it.isPrimary }.forEach { items.add(
            CompanyItem(it)
        ) }
        companies.filter { !it.isPresent }.sortedByDescending { it.isPrimary }.forEach { items.add(
            CompanyItem(it)
        ) }
        // The adapter receives a read-only copy of the built list.
        adapter.items = items.toList()
        // The adapter is attached only after its items are set, so the first layout binds the full
        // list.
        recyclerView.adapter = adapter
    }
}
