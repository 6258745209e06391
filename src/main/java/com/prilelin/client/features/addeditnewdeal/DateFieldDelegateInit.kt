/*
 * Sets up a list row for a deal field that holds a date and a time. invoke finds the label, the
 * separate date and time texts and their divider. It gives the date and time texts a
 * DatePickerClickListener and a TimePickerClickListener, both built from the same view and holder.
 * It then registers a bind block that fills the texts from the field's formatted value and shows
 * or hides the time part.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.View
import android.widget.TextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.datetime.formatTime
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.DateFieldItem
import com.prilelin.client.domain.entities.formattedValue

class DateFieldDelegateInit(
    private val dealView: AddEditNewDealView
) : Function1<AdapterDelegateViewHolder<DateFieldItem>, Unit> {

    override fun invoke(holder: AdapterDelegateViewHolder<DateFieldItem>) {
        val label = holder.findViewById<TextView>(R.id.textview_itemdatedealdatafield_label)
        val dateValue = holder.findViewById<TextView>(R.id.textview_itemdatedealdatafield_date_value)
        val timeValue = holder.findViewById<TextView>(R.id.textview_itemdatedealdatafield_time_value)
        val timeDivider = holder.findViewById<View>(R.id.view_itemdatedealdatafield_time_value_divider)
        dateValue.setOnClickListener(DatePickerClickListener(dealView, holder))
        timeValue.setOnClickListener(TimePickerClickListener(dealView, holder))
        holder.bind {
            label.text = buildString {
                holder.item.field.modifier?.takeIf { it.isNotEmpty() }?.let { append(it.capitalize() + " ") }
                append(holder.item.field.fieldName.capitalize())
            }
            // formatDate and formatTime each get the whole formatted value. When that value is
            // null, the date and time placeholder strings are shown instead.
            dateValue.text = holder.item.field.formattedValue?.let { formatDate(it) }
                ?: holder.context.getString(R.string.date)
            timeValue.text = holder.item.field.formattedValue?.let { formatTime(it) }
                ?: timeValue.context.getString(R.string.time)
            // Time picker and its divider stay in the layout but are hidden for date-only fields
            timeValue.visibility =
                if (holder.item.field.presentation?.ignoreTime == true) View.INVISIBLE else View.VISIBLE
            // The check is ignoreTime == true, so a null presentation or a null flag leaves the
            // time text and divider visible.
            timeDivider.visibility =
                if (holder.item.field.presentation?.ignoreTime == true) View.INVISIBLE else View.VISIBLE
        }
    }
}
