/*
 * Sets up a company field row once for each view holder. It looks up the row's views and attaches
 * listeners for the period, delete and primary clicks and for picking a company suggestion. It
 * then registers a CompanyFieldBinder that runs each time an item is bound. Listeners get the
 * holder rather than an item, so they read whichever item is bound when they fire. The first three
 * listeners get the page view, and the binder gets the page view, the adapter, all looked-up views
 * and one date formatter.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

import java.text.SimpleDateFormat
import java.util.Locale

internal class CompanyFieldHolderInitializer(
    private val pageView: AddEditContactDataPageView,
    private val adapter: HeterogeneousAdapter
) : (AdapterDelegateViewHolder<AddEditContactDataPageView.CompanyFieldItem>) -> Unit {
    override fun invoke(
        holder: AdapterDelegateViewHolder<AddEditContactDataPageView.CompanyFieldItem>
    ) {
        // Each lookup runs once per holder, not per bind, and the listeners and the binder below
        // then share the same view instances.
        val fieldTitle = holder
            .findViewById<TextView>(R.id.textview_itemcompanycontactdatafield_title)
        val deleteFieldImage = holder
            .findViewById<ImageView>(R.id.imageview_itemcompanycontactdatafield_delete_address)
        val iconImage = holder
            .findViewById<ImageView>(R.id.imageview_itemcompanycontactdatafield_icon)
        val companyLabel = holder
            .findViewById<TextView>(R.id.textview_itemcompanycontactdatafield_company_label)
        val companyValue = holder
            .findViewById<AutoCompleteTextView>(R.id.autocompletetextview_itemcompanycontactdatafield_company_value)
        val titleLabel = holder
            .findViewById<TextView>(R.id.textview_itemcompanycontactdatafield_title_label)
        val titleValue = holder
            .findViewById<EditText>(R.id.edittext_itemcompanycontactdatafield_title_value)
        val primaryValue = holder
            .findViewById<TextView>(R.id.textview_itemcompanycontactdatafield_primary_value)
        val periodValue = holder
            .findViewById<TextView>(R.id.textview_itemcompanycontactdatafield_period_value)
        val inputContainer = holder
            .findViewById<View>(R.id.constraitlayout_itemcompanycontactdatafield_input_container)
        val addCompany = holder
            .findViewById<TextView>(R.id.textview_itemcompanycontactdatafield_add_company)

        // The pattern gives an English three-letter month, a comma and a four-digit year.
        // Locale.US keeps the month name in English whatever the device locale is. One instance is
        // made per holder and handed to the binder.
        val dateFormatter = SimpleDateFormat("MMM, yyyy", Locale.US)

        periodValue.setOnClickListener(
            CompanyPeriodClickListener(pageView, holder)
        )

        deleteFieldImage.setOnClickListener(
            DeleteCompanyClickListener(
                pageView,
                holder
            )
        )

        primaryValue.setOnClickListener(
            PrimaryFieldValueClickListener(
                pageView,
                holder
            )
        )

        // Fires when a suggestion is picked from the dropdown, not on typing.
        companyValue.setOnItemClickListener(
            CompanyValueItemClickListener(companyValue)
        )

        // bind only stores the binder, which then runs on every later bind of this holder, after
        // the listeners above are already in place.
        holder.bind(
            CompanyFieldBinder(
                adapter,
                holder,
                iconImage,
                fieldTitle,
                companyLabel,
                companyValue,
                titleLabel,
                titleValue,
                primaryValue,
                periodValue,
                inputContainer,
                deleteFieldImage,
                addCompany,
                pageView,
                dateFormatter
            )
        )
    }
}
