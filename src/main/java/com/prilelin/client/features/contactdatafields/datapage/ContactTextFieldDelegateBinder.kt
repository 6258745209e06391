/*
 * Sets up each text field view holder for the adapter delegate. It finds the row's child views
 * once, attaches a click listener and registers the bind callback. Under the adapterdelegates DSL
 * this setup runs at holder creation, while the registered callback runs on every bind. Later
 * binds therefore reuse the same view references instead of searching for them again.
 */
package com.prilelin.client.features.contactdatafields.datapage

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.features.contactdatafields.datapage.ContactDataPageView.ContactTextFieldItem

class ContactTextFieldDelegateBinder(
    private val contactDataPageView: ContactDataPageView,
    private val adapter: HeterogeneousAdapter,
    private val recyclerView: RecyclerView
) : (AdapterDelegateViewHolder<ContactTextFieldItem>) -> Unit {

    override fun invoke(holder: AdapterDelegateViewHolder<ContactTextFieldItem>) {
        // These lookups happen once per holder. The callback keeps the references for every later
        // bind of that row.
        val textFieldTitle = holder.findViewById<TextView>(R.id.textview_itemcontactdatafield_title)
        val iconFieldType = holder.findViewById<ImageView>(R.id.imageview_itemcontactdatafield_icon)
        val textFieldValue = holder.findViewById<TextView>(R.id.textview_itemcontactdatafield_value)
        val viewTypeField = holder.findViewById<View>(R.id.fleboxlayout_itemcontactdatafield_type)
        val textFieldType = holder.findViewById<TextView>(R.id.textview_itemcontactdatafield_type)
        val textFieldPrimaryLabel = holder.findViewById<TextView>(R.id.textview_itemcontactdatafield_primary_label)
        val viewValueDivider = holder.findViewById<View>(R.id.view_itemcontactdatafield_value_divider)
        // The listener receives the holder itself rather than a snapshot of the current item.
        holder.itemView.setOnClickListener(
            ContactTextFieldClickListener(
                holder,
                contactDataPageView
            )
        )
        // The callback replaces any earlier one registered through bind and receives the same
        // shared adapter and RecyclerView for its neighbour and logo lookups.
        holder.bind(
            ContactTextFieldBindCallback(
                adapter,
                holder,
                textFieldTitle,
                textFieldValue,
                textFieldType,
                viewTypeField,
                textFieldPrimaryLabel,
                iconFieldType,
                recyclerView,
                viewValueDivider,
                contactDataPageView
            )
        )
    }

}
