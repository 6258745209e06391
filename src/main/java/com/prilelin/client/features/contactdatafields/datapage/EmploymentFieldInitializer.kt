/*
 * Prepares each employment row once, when its view holder is created. It looks up the five child
 * views, creates a month-and-year formatter, attaches the click listener and registers an
 * EmploymentFieldBinder that redraws the row on every bind. The binder captures the views and the
 * formatter, so the lookups happen once per holder rather than once per bind.
 */
package com.prilelin.client.features.contactdatafields.datapage

import android.widget.ImageView
import android.widget.TextView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.features.contactdatafields.datapage.ContactDataPageView.ContactEmploymentFieldItem

import java.text.SimpleDateFormat
import java.util.Locale

internal class EmploymentFieldInitializer(
        private val pageView: ContactDataPageView,
        private val adapter: HeterogeneousAdapter
) : Function1<AdapterDelegateViewHolder<ContactEmploymentFieldItem>, Unit> {

    override fun invoke(delegate: AdapterDelegateViewHolder<ContactEmploymentFieldItem>) {
        val titleView = delegate.findViewById<TextView>(R.id.textview_itememploymentcontactdatafield_title)
        val iconView = delegate.findViewById<ImageView>(R.id.imageview_itememploymentcontactdatafield_icon)
        val valueView = delegate.findViewById<TextView>(R.id.textview_itememploymentcontactdatafield_value)
        val typeView = delegate.findViewById<TextView>(R.id.textview_itememploymentcontactdatafield_type)
        val labelView = delegate.findViewById<TextView>(R.id.textview_itememploymentcontactdatafield_label)
        // Locale.US keeps month names in English whatever the device language, and each holder
        // gets its own SimpleDateFormat instance.
        val dateFormat = SimpleDateFormat("MMMM, yyyy", Locale.US)

        delegate.itemView.setOnClickListener(EmploymentCompanyClickListener(delegate, pageView))
        delegate.bind(EmploymentFieldBinder(adapter, delegate, titleView, iconView, valueView, typeView, labelView, dateFormat))
    }
}
