/*
 * Builds each choice-field row of the contact data list when its view holder is created. invoke
 * looks up the row's views once and attaches three click listeners that turn taps into UI events
 * on the page view. It then registers a ChoiceFieldBindListener, which repaints the same views
 * every time the holder is bound to an item. The listeners read the holder's item when tapped, not
 * when attached, so they report the right field after the holder is rebound. The adapter and
 * RecyclerView are only passed on to the binder, which uses them to inspect neighbouring items.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.ChoiceFieldItem

class ChoiceFieldAdapterDelegate(
    private val view: AddEditContactDataPageView,
    private val adapter: HeterogeneousAdapter,
    private val rvContactData: RecyclerView
) : (AdapterDelegateViewHolder<ChoiceFieldItem>) -> Unit {

    /**
     * With the adapterdelegates DSL this runs once per created holder, not per bind, so anything
     * that depends on the item must go inside the bind callback.
     */
    override fun invoke(holder: AdapterDelegateViewHolder<ChoiceFieldItem>) {
        // Find views by id
        val textFieldTitle = holder.findViewById<TextView>(R.id.textview_itemchoicecontactdatafield_title)
        val iconFieldType = holder.findViewById<ImageView>(R.id.imageview_itemchoicecontactdatafield_icon)
        val textFieldLabel = holder.findViewById<TextView>(R.id.textview_itemchoicecontactdatafield_label)
        val textFieldPrimaryLabel = holder.findViewById<TextView>(R.id.textview_itemchoicecontactdatafield_primary_label)
        val textFieldValue = holder.findViewById<TextView>(R.id.textview_itemchoicecontactdatafield_value)
        val textFieldAdd = holder.findViewById<TextView>(R.id.textview_itemchoicecontactdatafield_add_value)
        val textFieldChangePrimary = holder.findViewById<TextView>(R.id.textview_itemchoicecontactdatafield_change_primary)

        // Set click listeners
        textFieldValue.setOnClickListener(ChoiceFieldValueClickListener(view, holder))
        textFieldAdd.setOnClickListener(ChoiceFieldAddClickListener(view, holder))
        textFieldChangePrimary.setOnClickListener(ChoiceFieldChangePrimaryClickListener(view, holder))

        // Bind item
        holder.bind(
            ChoiceFieldBindListener(
                adapterDelegate = holder,
                adapter = adapter,
                iconFieldType = iconFieldType,
                rvContactData = rvContactData,
                textFieldTitle = textFieldTitle,
                textFieldLabel = textFieldLabel,
                textFieldPrimaryLabel = textFieldPrimaryLabel,
                textFieldValue = textFieldValue,
                textFieldAdd = textFieldAdd,
                textFieldChangePrimary = textFieldChangePrimary
            )
        )
    }
}
