/*
 * Builds each date-field row of the contact data list when its view holder is created. It mirrors
 * the choice-field setup but splits the value into a date view and a time view with a divider
 * between them. Each value view gets its own picker listener, alongside the add-value and
 * change-primary listeners, and all of them send events through the page view. A
 * DateFieldDelegateBinder then repaints these views on every bind, using the adapter and
 * RecyclerView for context.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.DateFieldItem

class DateFieldAdapterDelegate(
    private val view: AddEditContactDataPageView,
    private val adapter: HeterogeneousAdapter,
    private val rvContactData: RecyclerView
) : (AdapterDelegateViewHolder<DateFieldItem>) -> Unit {

    /**
     * This runs once per created holder. Per-item display is left to the binder, and the listeners
     * get the holder so they can read its current item.
     */
    override fun invoke(holder: AdapterDelegateViewHolder<DateFieldItem>) {
        // Find views by id
        val textFieldTitle = holder.findViewById<TextView>(R.id.textview_itemdatecontactdatafield_title)
        val iconFieldType = holder.findViewById<ImageView>(R.id.imageview_itemdatecontactdatafield_icon)
        val textFieldLabel = holder.findViewById<TextView>(R.id.textview_itemdatecontactdatafield_label)
        val textFieldPrimaryLabel = holder.findViewById<TextView>(R.id.textview_itemdatecontactdatafield_primary_label)
        val textFieldDateValue = holder.findViewById<TextView>(R.id.textview_itemdatecontactdatafield_date_value)
        val textFieldTimeValue = holder.findViewById<TextView>(R.id.textview_itemdatecontactdatafield_time_value)
        // The divider is a plain View, so only the binder can decide its visibility alongside the
        // time value.
        val viewTimeValueDivider = holder.findViewById<View>(R.id.view_itemdatecontactdatafield_time_value_divider)
        val textFieldAdd = holder.findViewById<TextView>(R.id.textview_itemdatecontactdatafield_add_value)
        val textFieldChangePrimary = holder.findViewById<TextView>(R.id.textview_itemdatecontactdatafield_change_primary)

        // Set click listeners
        textFieldDateValue.setOnClickListener(DateFieldDatePickerClickListener(view, holder))
        // The date and time views get separate listeners, so each tap opens only its own picker.
        textFieldTimeValue.setOnClickListener(DateFieldTimePickerClickListener(view, holder))
        // The add and change-primary controls are wired here even when hidden; the binder decides
        // whether they show.
        textFieldAdd.setOnClickListener(DateFieldAddFieldClickListener(view, holder))
        textFieldChangePrimary.setOnClickListener(DateFieldChangePrimaryClickListener(view, holder))

        // Bind item
        holder.bind(
            DateFieldDelegateBinder(
                holder,
                adapter,
                iconFieldType,
                rvContactData,
                textFieldTitle,
                textFieldLabel,
                textFieldPrimaryLabel,
                textFieldDateValue,
                textFieldTimeValue,
                viewTimeValueDivider,
                textFieldAdd,
                textFieldChangePrimary
            )
        )
    }
}
