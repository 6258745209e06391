/*
 * Sets up each view holder for checked-field rows. It looks up the row's child views once, sets a
 * click listener on the whole row, and registers a binder that holds those views, so later binds
 * do no view lookups. The views must be found before the binder is built because the binder takes
 * them as constructor arguments.
 */
package com.prilelin.client.features.contactdatafields.datapage

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

internal class ContactCheckedFieldDelegateInit(
    private val contactDataPageView: ContactDataPageView,
    private val adapter: HeterogeneousAdapter,
    private val recyclerView: RecyclerView
) : (AdapterDelegateViewHolder<ContactDataPageView.ContactCheckedFieldItem>) -> Unit {

    /**
     * Runs once per view holder when the adapter delegate creates it, not on each bind; the
     * listener and binder made here are kept for as long as the holder is reused.
     */
    override fun invoke(adapterDelegate: AdapterDelegateViewHolder<ContactDataPageView.ContactCheckedFieldItem>) {
        // These ids belong to the checkbox row layout, so the delegate must inflate that layout.
        val textFieldTitle = adapterDelegate.findViewById<TextView>(R.id.textview_itemcheckboxcontactdatafield_title)
        val iconFieldType = adapterDelegate.findViewById<ImageView>(R.id.imageview_itemcheckboxcontactdatafield_icon)
        val textFieldValue = adapterDelegate.findViewById<TextView>(R.id.textview_itemcheckboxcontactdatafield_value)
        val checkedFieldType =
            adapterDelegate.findViewById<ImageView>(R.id.imageview_itemcheckboxcontactdatafield_checked_icon)
        val viewValueDivider = adapterDelegate.findViewById<View>(R.id.view_itemcheckboxcontactdatafield_value_divider)

        // The listener is given the delegate itself rather than an item, so it can read whichever
        // item is bound at the moment of the click.
        adapterDelegate.itemView.setOnClickListener(
            ContactCheckedFieldClickListener(
                contactDataPageView = contactDataPageView,
                adapterDelegate = adapterDelegate
            )
        )

        // The binder also gets the adapter and the RecyclerView, because it checks neighbouring
        // items and resolves custom logos.
        adapterDelegate.bind(
            ContactCheckedFieldBinder(
                adapterDelegate = adapterDelegate,
                adapter = adapter,
                iconFieldType = iconFieldType,
                recyclerView = recyclerView,
                textFieldTitle = textFieldTitle,
                textFieldValue = textFieldValue,
                checkedFieldType = checkedFieldType,
                viewValueDivider = viewValueDivider
            )
        )
    }
}
