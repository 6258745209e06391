/*
 * Shows the fields of a new deal as a scrolling list, with one row for each value of each field.
 * The init block inflates a layout that holds a RecyclerView. setDataFields then builds a
 * HeterogeneousAdapter whose five delegates each draw one item subclass: text, checkbox, choice,
 * user or employment. It turns the fields into those items and installs the adapter. The callbacks
 * given to setDataFields are captured by the rows' click listeners, and every delegate draws a
 * bottom separator when the next row's field kind differs from its own.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.view.visibility
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.linkifyText

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations

import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.datetime.formatDateTime
import com.prilelin.client.domain.datetime.getCalendarFromStringDate
import com.prilelin.client.domain.datetime.getCompaniesPeriodDate
import com.prilelin.client.domain.datetime.isOneMonthPeriodDuration
import com.prilelin.client.domain.entities.DataFieldKind
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.UserEntity

import org.joda.time.DateTime
import org.joda.time.Period
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import com.prilelin.client.domain.entities.formattedValue
import com.prilelin.client.domain.entities.parsedValue
import com.prilelin.client.domain.entities.company

/**
 * A view that displays the data fields of a new deal as a list.
 */
class NewDealDataFieldsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // Inflating here puts recyclerview_container in place, so the findViewById in
        // setDataFields can find it.
        inflate(context, R.layout.customview_recycler_container, this)
    }

    /**
     * Each call sets up the RecyclerView again and installs a new adapter, so the callbacks from
     * the latest call replace earlier ones. Rows never change their own data: a click only reports
     * to the caller, and the list shows new values only after this method is called again with
     * updated fields.
     */
    fun setDataFields(
        dataFields: List<NewDealPipelineFieldEntity>,
        users: List<UserEntity>,
        fieldChanged: (fieldId: String, fieldValue: String) -> Unit,
        choiceFieldClicked: (fieldId: String) -> Unit,
        userFieldClicked: (fieldId: String) -> Unit,
        emailClicked: (String) -> Unit,
        viewClicked: () -> Unit = {}
    ) {
        findViewById<RecyclerView>(R.id.recyclerview_container).apply {
            layoutManager = LinearLayoutManager(context)
            removeItemDecorations()
            // With no animator, rebinding or replacing rows happens without change animations.
            itemAnimator = null

            // Each delegate handles items of its own type argument, and each item is an instance
            // of exactly one DealFieldItem subclass, so every item matches one delegate.
            val adapter = HeterogeneousAdapter().apply {

                // Text field
                addDelegate(
                    adapterDelegate<DealTextFieldItem, HeterogeneousAdapter.Item>(
                        R.layout.item_workflow_text_field
                    ) {
                        // These lookups run once per view holder, and later binds reuse the views.
                        val itemValue = itemView.findViewById<TextView>(R.id.textview_itemworkflowtextfield_value)
                        val itemValueImage = itemView.findViewById<TextView>(R.id.textview_itemworkflowtextfield_type)
                        val viewValueDivider =
                            itemView.findViewById<View>(R.id.view_itemworkflowtextfield_value_divider)

                        // A text row reports the click to viewClicked only; no value is edited
                        // from here.
                        itemView.setOnClickListener {
                            viewClicked()
                        }

                        bind {
                            itemValue.text = item.field.parsedValue
                            // The emailClicked callback is handed to the linkifyText extension on
                            // each bind.
                            itemValue.linkifyText(emailClicked)
                            // The label is the modifier plus the name, each with its first letter
                            // upper-cased. For example, modifier "min" and fieldName "price" give
                            // "Min Price", and an empty modifier gives just "Price".
                            itemValueImage.text = buildString {
                                item.field.modifier
                                    .takeIf { it.isNotEmpty() }
                                    ?.let { append("$it ".capitalize()) }

                                append(item.field.fieldName.capitalize())
                            }

                            // The separator is cleared before every bind because views are
                            // recycled; without this a reused row would keep the separator from
                            // its previous position.
                            viewValueDivider.background = null
                            // getOrNull returns null past the end, so the last row gets no
                            // separator. The fieldKind strings are compared as they are, so a
                            // DateTime row followed by a plain text row gets a separator even
                            // though both use the text layout. The list is read when the row
                            // binds, after the items below have been assigned.
                            items.getOrNull(bindingAdapterPosition + 1)
                                .let { it as? DealFieldItem }
                                ?.field
                                ?.let { field ->
                                    if (field.fieldType.fieldKind != item.field.fieldType.fieldKind) {
                                        viewValueDivider.background = ContextCompat.getDrawable(
                                            context,
                                            R.drawable.background_vertical_separator_bottom
                                        )
                                    }
                                }
                        }
                    }
                )

                // Checked field
                addDelegate(
                    adapterDelegate<DealCheckedFieldItem, HeterogeneousAdapter.Item>(
                        R.layout.item_workflow_checked_field
                    ) {
                        val itemValue = itemView.findViewById<TextView>(R.id.textview_itemworkflowcheckedfield_value)
                        val itemValueImage =
                            itemView.findViewById<ImageView>(R.id.imageview_itemworkflowcheckedfield_checked_icon)
                        val viewValueDivider =
                            itemView.findViewById<View>(R.id.view_itemworkflowcheckedfield_value_divider)

                        // Each item holds a single value. String?.toBoolean() is true only for
                        // "true" in any case, so a stored "true" sends "false", while "false",
                        // null or any other text sends "true". The checkbox icon does not change
                        // until new data is bound.
                        itemView.setOnClickListener {
                            item.field.run {
                                fieldChanged(fieldId, (!value?.firstOrNull().toBoolean()).toString())
                            }
                        }

                        bind {
                            itemValue.text = item.field.fieldName.capitalize()
                            itemValueImage.setImageDrawable(
                                ContextCompat.getDrawable(
                                    context,
                                    if (item.field.value?.firstOrNull().toBoolean()) {
                                        R.drawable.ic_checkbox_checked
                                    } else {
                                        R.drawable.ic_checkbox_unchecked
                                    }
                                )
                            )

                            viewValueDivider.background = null
                            items.getOrNull(bindingAdapterPosition + 1)
                                .let { it as? DealFieldItem }
                                ?.field
                                ?.let { field ->
                                    if (field.fieldType.fieldKind != item.field.fieldType.fieldKind) {
                                        viewValueDivider.background = ContextCompat.getDrawable(
                                            context,
                                            R.drawable.background_vertical_separator_bottom
                                        )
                                    }
                                }
                        }
                    }
                )

                // Choice field
                addDelegate(
                    adapterDelegate<DealChoiceFieldItem, HeterogeneousAdapter.Item>(
                        R.layout.item_workflow_choice_field
                    ) {
                        val itemValue = itemView.findViewById<TextView>(R.id.textview_itemworkflowchoicefield_value)
                        val itemValueImage =
                            itemView.findViewById<TextView>(R.id.textview_itemworkflowchoicefield_type)
                        val viewValueDivider =
                            itemView.findViewById<View>(R.id.view_itemworkflowchoicefield_value_divider)

                        itemView.setOnClickListener {
                            // A field with several values produces several choice rows, and all of
                            // them report the same fieldId.
                            choiceFieldClicked(item.field.fieldId)
                        }

                        bind {
                            itemValueImage.text = buildString {
                                item.field.modifier
                                    .takeIf { it.isNotEmpty() }
                                    ?.let { append("$it ".capitalize()) }

                                append(item.field.fieldName.capitalize())
                            }

                            itemValue.isEnabled = false
                            // An empty formatted value shows the please_select text instead of a
                            // blank line.
                            itemValue.text = item.field.formattedValue.takeUnless { it.isEmpty() }
                                ?: getString(R.string.please_select)

                            viewValueDivider.background = null
                            items.getOrNull(bindingAdapterPosition + 1)
                                .let { it as? DealFieldItem }
                                ?.field
                                ?.let { field ->
                                    if (field.fieldType.fieldKind != item.field.fieldType.fieldKind) {
                                        viewValueDivider.background = ContextCompat.getDrawable(
                                            context,
                                            R.drawable.background_vertical_separator_bottom
                                        )
                                    }
                                }
                        }
                    }
                )

                // User field
                addDelegate(
                    adapterDelegate<DealUserFieldItem, HeterogeneousAdapter.Item>(
                        R.layout.item_workflow_user_field
                    ) {
                        val itemImage = itemView.findViewById<AvatarView>(R.id.avatarview_itemworkflowuserfield_avatar)
                        val itemValue = itemView.findViewById<TextView>(R.id.textview_itemworkflowuserfield_value)
                        val itemValueImage = itemView.findViewById<TextView>(R.id.textview_itemworkflowuserfield_type)
                        val viewValueDivider =
                            itemView.findViewById<View>(R.id.view_itemworkflowuserfield_value_divider)

                        itemView.setOnClickListener {
                            userFieldClicked(item.field.fieldId)
                        }

                        bind {
                            // The user is null when no entry in users had a matching userId. That
                            // case and an unassigned user both fall to the else branch, which
                            // shows the unassigned drawable and text.
                            when {
                                item.user != null && !item.user!!.isUnassigned -> {
                                    itemImage.setAvatar(
                                        item.user?.avatarUrl,
                                        item.user?.fullName.orEmpty(),
                                        13,
                                        6
                                    )
                                    itemValue.text = item.user?.fullName
                                    itemValueImage.text = item.field.fieldName.capitalize()
                                }
                                else -> {
                                    itemImage.setDrawable(
                                        ContextCompat.getDrawable(
                                            context,
                                            R.drawable.background_profile_avatar_unassigned
                                        )
                                    )
                                    itemValue.text = context.getString(R.string.unassigned)
                                    itemValueImage.text = item.field.fieldName.capitalize()
                                }
                            }

                            viewValueDivider.background = null
                            items.getOrNull(bindingAdapterPosition + 1)
                                .let { it as? DealFieldItem }
                                ?.field
                                ?.let { field ->
                                    if (field.fieldType.fieldKind != item.field.fieldType.fieldKind) {
                                        viewValueDivider.background = ContextCompat.getDrawable(
                                            context,
                                            R.drawable.background_vertical_separator_bottom
                                        )
                                    }
                                }

                        }
                    }
                )

                // Employment field
                addDelegate(
                    adapterDelegate<DealEmploymentFieldItem, HeterogeneousAdapter.Item>(
                        R.layout.item_workflow_employment_field
                    ) {
                        val itemValue = itemView.findViewById<TextView>(R.id.textview_itemworkflowcompanyfield_value)
                        val itemValueImage =
                            itemView.findViewById<TextView>(R.id.textview_itemworkflowcompanyfield_type)
                        val itemValueTag = itemView.findViewById<TextView>(R.id.textview_itemworkflowcompanyfield_label)
                        val viewValueDivider =
                            itemView.findViewById<View>(R.id.view_itemworkflowcompanyfield_value_divider)

                        // A format is built for each view holder. Locale.US keeps the month names
                        // in English whatever the device language is, so a date renders like
                        // "March, 2020".
                        val timeFormat = SimpleDateFormat("MMMM, yyyy", Locale.US)

                        itemView.setOnClickListener {
                            viewClicked()
                        }

                        bind {
                            // The range text is built from the company dates. Start and end give
                            // "March, 2020 — June, 2021". Start and isPresent give "March, 2020 —
                            // " followed by the present text. A start with isPresent false and no
                            // end gives "March, 2020 — ...". An end with no start gives "... —
                            // June, 2021". A start with no end and isPresent null gives just the
                            // start date.
                            val date = buildString {
                                if (
                                    item.field.company?.startDate?.length?.takeIf { it > 0 } != null
                                ) {
                                    append(timeFormat.format(getCalendarFromStringDate(item.field.company!!.startDate!!).time))
                                }

                                // At most one of these three connectors is appended, and the
                                // checks run in this order.
                                if ((item.field.company?.startDate == null || item.field.company?.startDate?.isEmpty() == true) &&
                                    item.field.company?.endDate?.length?.takeIf { it > 0 } != null
                                ) {
                                    append("... — ")
                                } else if ((item.field.company?.startDate?.length?.takeIf { it > 0 } != null && (item.field.company?.endDate == null || item.field.company?.endDate?.isEmpty() == true)) && item.field.company?.isPresent == false) {
                                    append(" — ...")
                                } else if (item.field.company?.startDate?.length?.takeIf { it > 0 } != null && (item.field.company?.endDate?.length?.takeIf { it > 0 } != null || item.field.company?.isPresent == true)) {
                                    append(" — ")
                                }

                                if (item.field.company?.endDate?.length?.takeIf { it > 0 } != null) {
                                    append(timeFormat.format(getCalendarFromStringDate(item.field.company!!.endDate!!).time))
                                }

                                if (item.field.company?.isPresent == true) {
                                    append(getString(R.string.present))
                                }

                                // A duration is added only when the range has a start and a
                                // closing point, which is either an end date or isPresent. Open
                                // ranges and ranges with only an end get no duration.
                                if (
                                    item.field.company?.startDate?.length?.takeIf { it > 0 } != null && (item.field.company?.endDate?.length?.takeIf { it > 0 } != null || item.field.company?.isPresent == true)
                                ) {
                                    append(" · ")
                                    val startDate = getCalendarFromStringDate(item.field.company?.startDate)
                                    val endDate = if (item.field.company?.isPresent == true) {
                                        // An ongoing job is measured up to the current moment.
                                        Calendar.getInstance()
                                    } else {
                                        getCalendarFromStringDate(item.field.company?.endDate)
                                    }
                                    // A one-month period uses the fixed one_month text. Otherwise
                                    // the text comes from getCompaniesPeriodDate, which receives
                                    // now less the span from start to end.
                                    if (isOneMonthPeriodDuration(startDate.timeInMillis, endDate.timeInMillis)) {
                                        append(getString(R.string.one_month))
                                    } else {
                                        append(getCompaniesPeriodDate(DateTime.now().minus(Period(startDate.timeInMillis, endDate.timeInMillis)).millis))
                                    }
                                }
                            }

                            // The row reads as the title, then " at " from resources, then the
                            // company name. " at " is added only when both title and company name
                            // are non-empty, so a title alone or a company alone shows without it.
                            // The finished builder is copied into a SpannedString.
                            itemValue.text = SpannedString(SpannableStringBuilder().apply {
                                if (item.field.company?.title?.length?.takeIf { it > 0 } != null) {
                                    append(item.field.company?.title)
                                }
                                if (
                                    item.field.company?.title?.length?.takeIf { it > 0 } != null &&
                                    item.field.company?.companyName?.length?.takeIf { it > 0 } != null
                                ) {
                                    append(" ${itemView.resources.getString(R.string.at)} ")
                                }
                                if (item.field.company?.companyName?.length?.takeIf { it > 0 } != null) {
                                    // The length before appending marks where the bold span
                                    // starts, so the span covers only the company name.
                                    val start = length
                                    append(item.field.company?.companyName)
                                    setSpan(StyleSpan(Typeface.BOLD), start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                                }
                            })
                            // When no date part was produced (no start, no end and not present),
                            // the trimmed text is empty and no_dates is shown instead.
                            val dateStr = date.trim().takeIf { it.isNotEmpty() }
                                ?: itemView.context.getString(R.string.no_dates)
                            itemValueImage.text = dateStr
                            // isPrimary, which may be null, is passed to the visibility extension
                            // that sets whether the label shows.
                            itemValueTag.visibility(item.field.company?.isPrimary)

                            viewValueDivider.background = null
                            items.getOrNull(bindingAdapterPosition + 1)
                                .let { it as? DealFieldItem }
                                ?.field
                                ?.let { field ->
                                    if (field.fieldType.fieldKind != item.field.fieldType.fieldKind) {
                                        viewValueDivider.background = ContextCompat.getDrawable(
                                            context,
                                            R.drawable.background_vertical_separator_bottom
                                        )
                                    }
                                }
                        }
                    }
                )
            }

            // Each field becomes one item per entry in its value list, and each item gets a copy
            // of the field holding only that entry. A null or empty value list yields no rows.
            // Order follows the fields, then their values. For example, a User field with values
            // ["a", "b"] yields two user rows.
            val items = dataFields.map { field ->
                val kind = DataFieldKind.fromString(field.fieldType.fieldKind)
                when (kind) {
                    DataFieldKind.User -> {
                        // Each user id is matched against users by userId; when none matches, the
                        // item holds a null user and the row shows as unassigned.
                        field.value?.map {
                            DealUserFieldItem(
                                field.copy(value = listOf(it)),
                                users.firstOrNull { user -> user.userId == it }
                            )
                        } ?: emptyList()
                    }
                    DataFieldKind.Boolean -> {
                        field.value?.map {
                            DealCheckedFieldItem(field.copy(value = listOf(it)))
                        } ?: emptyList()
                    }
                    DataFieldKind.Choice -> {
                        field.value?.map {
                            DealChoiceFieldItem(field.copy(value = listOf(it)))
                        } ?: emptyList()
                    }
                    // Date values are turned into text here and then shown by the text delegate.
                    // ignoreTime picks formatDate over formatDateTime, and a null result becomes
                    // an empty string.
                    DataFieldKind.DateTime -> {
                        field.value?.map {
                            DealTextFieldItem(
                                field.copy(
                                    value = listOf(
                                        (if (field.presentation?.ignoreTime == true) formatDate(it) else formatDateTime(it))
                                            .orEmpty()
                                    )
                                )
                            )
                        } ?: emptyList()
                    }
                    DataFieldKind.Employment -> {
                        field.value?.map {
                            DealEmploymentFieldItem(field.copy(value = listOf(it)))
                        } ?: emptyList()
                    }
                    else -> {
                        field.value?.map {
                            DealTextFieldItem(field.copy(value = listOf(it)))
                        } ?: emptyList()
                    }
                }
            }.flatten()

            adapter.items = items
            adapter.notifyDataSetChanged()
            // The local val named adapter hides the RecyclerView property inside apply, so
            // this.adapter is needed to set the property.
            this.adapter = adapter
        }
    }

    /**
     * The base item holds the field shared by all row types; the subclass alone picks which
     * delegate draws the row.
     */
    open class DealFieldItem(val field: NewDealPipelineFieldEntity) : HeterogeneousAdapter.Item
    class DealTextFieldItem(field: NewDealPipelineFieldEntity) : DealFieldItem(field)
    class DealCheckedFieldItem(field: NewDealPipelineFieldEntity) : DealFieldItem(field)
    class DealChoiceFieldItem(field: NewDealPipelineFieldEntity) : DealFieldItem(field)
    /**
     * user is the account matched from the field's single value, or null when no account matched.
     */
    class DealUserFieldItem(field: NewDealPipelineFieldEntity, val user: UserEntity?) : DealFieldItem(field)
    class DealEmploymentFieldItem(field: NewDealPipelineFieldEntity) : DealFieldItem(field)

}
