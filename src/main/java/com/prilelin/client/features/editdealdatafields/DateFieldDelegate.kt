/*
 * Sets up a date-field row once per view holder: it finds the label, date, time and divider views,
 * wires the date and time texts to separate picker click listeners, and registers DateFieldBinder
 * to refill them on every bind.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import android.widget.TextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.DateFieldItem

internal class DateFieldDelegate(private val owner: EditDealDataFieldsView,
                                 private val adapter: HeterogeneousAdapter)
    : (AdapterDelegateViewHolder<DateFieldItem>) -> Unit
{
    override fun invoke(holder: AdapterDelegateViewHolder<DateFieldItem>)
    {
        // Subviews
        val labelView: TextView =
            holder.findViewById(R.id.textview_itemdatedealdatafield_label)
        val dateValueView: TextView =
            holder.findViewById(R.id.textview_itemdatedealdatafield_date_value)
        val timeValueView: TextView =
            holder.findViewById(R.id.textview_itemdatedealdatafield_time_value)
        // The divider is passed to the binder so it can be hidden together with the time text.
        val timeDividerView: View =
            holder.findViewById(R.id.view_itemdatedealdatafield_time_value_divider)

        // Listeners
        dateValueView.setOnClickListener(DatePickerClickListener(owner, holder))
        // Both listeners share the holder and read its current item only when clicked.
        timeValueView.setOnClickListener(TimePickerClickListener(owner, holder))

        // Databinding
        holder.bind(DateFieldBinder(holder, adapter, labelView, dateValueView, timeValueView, timeDividerView))
    }
}
