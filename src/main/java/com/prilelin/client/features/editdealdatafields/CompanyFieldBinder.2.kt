package com.prilelin.client.features.editdealdatafields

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

/**
 * Wires one company row. Listeners are attached once per view holder here, and CompanyFieldBind
 * fills in per-item values on each bind.
 */
internal class CompanyFieldBinder(
    private val editDealDataFieldsView: EditDealDataFieldsView,
    private val adapter: HeterogeneousAdapter
) : (AdapterDelegateViewHolder<EditDealDataFieldsView.CompanyFieldItem>) -> Unit {

    override fun invoke(viewHolder: AdapterDelegateViewHolder<EditDealDataFieldsView.CompanyFieldItem>) {
        val imageViewItemCompanyDealDataFieldDeleteAddress = viewHolder.findViewById<ImageView>(R.id.imageview_itemcompanydealdatafield_delete_address)
        val textViewItemCompanyDealDataFieldCompanyLabel = viewHolder.findViewById<TextView>(R.id.textview_itemcompanydealdatafield_company_label)
        val autoCompleteTextViewItemCompanyDealDataFieldCompanyValue = viewHolder.findViewById<AutoCompleteTextView>(R.id.autocompletetextview_itemcompanydealdatafield_company_value)
        val textViewItemCompanyDealDataFieldTitleLabel = viewHolder.findViewById<TextView>(R.id.textview_itemcompanydealdatafield_title_label)
        val editTextItemCompanyDealDataFieldTitleValue = viewHolder.findViewById<EditText>(R.id.edittext_itemcompanydealdatafield_title_value)
        val textViewItemCompanyDealDataFieldPrimaryValue = viewHolder.findViewById<TextView>(R.id.textview_itemcompanydealdatafield_primary_value)
        val textViewItemCompanyDealDataFieldPeriodValue = viewHolder.findViewById<TextView>(R.id.textview_itemcompanydealdatafield_period_value)
        val constraintLayoutItemCompanyDealDataFieldInputContainer = viewHolder.findViewById<View>(R.id.constraitlayout_itemcompanydealdatafield_input_container)
        val textViewItemCompanyDealDataFieldAddCompany = viewHolder.findViewById<TextView>(R.id.textview_itemcompanydealdatafield_add_company)
        // One formatter per view holder, reused across binds. Locale.US keeps month abbreviations
        // English on any device locale, as in month abbreviation, comma, four-digit year.
        val dateFormat = SimpleDateFormat("MMM, yyyy", Locale.US)
        // Listeners get the view holder rather than a fixed item, so a click acts on whatever item
        // the recycled holder currently shows.
        textViewItemCompanyDealDataFieldPeriodValue.setOnClickListener(PeriodValueClickListener(editDealDataFieldsView, viewHolder))
        imageViewItemCompanyDealDataFieldDeleteAddress.setOnClickListener(DeleteAddressClickListener(editDealDataFieldsView, viewHolder))
        textViewItemCompanyDealDataFieldPrimaryValue.setOnClickListener(PrimaryValueClickListener(editDealDataFieldsView, viewHolder))
        // Suggestion clicks are handled against the field itself, not the screen view.
        autoCompleteTextViewItemCompanyDealDataFieldCompanyValue.onItemClickListener = CompanyValueItemClickListener(autoCompleteTextViewItemCompanyDealDataFieldCompanyValue)
        // Runs on every bind, so only state that varies per item belongs in CompanyFieldBind.
        viewHolder.bind(CompanyFieldBind(
            viewHolder, adapter, textViewItemCompanyDealDataFieldCompanyLabel, autoCompleteTextViewItemCompanyDealDataFieldCompanyValue,
            textViewItemCompanyDealDataFieldTitleLabel, editTextItemCompanyDealDataFieldTitleValue,
            textViewItemCompanyDealDataFieldPrimaryValue, textViewItemCompanyDealDataFieldPeriodValue,
            constraintLayoutItemCompanyDealDataFieldInputContainer, imageViewItemCompanyDealDataFieldDeleteAddress,
            textViewItemCompanyDealDataFieldAddCompany, editDealDataFieldsView, dateFormat))
    }
}
