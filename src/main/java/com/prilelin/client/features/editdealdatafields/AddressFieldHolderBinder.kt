/*
 * Wires one address-field row of a list built with the adapter delegates DSL. It looks up the
 * row's views once, attaches click listeners that report to the owning view, and registers a
 * binder that fills those views for whatever item the holder currently carries. The listeners and
 * the binder all get the same holder object, so they can read its item when they run instead of a
 * copy taken here.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.AddressFieldItem

/**
 * Serves as the per-holder setup lambda. The owner and the adapter are only passed on to the
 * listeners and the binder, and are not used directly here.
 */
class AddressFieldHolderBinder(private val owner: EditDealDataFieldsView,
                               private val adapter: HeterogeneousAdapter) :
        (AdapterDelegateViewHolder<AddressFieldItem>) -> Unit {

    override fun invoke(holder: AdapterDelegateViewHolder<AddressFieldItem>) {

        // Each lookup runs once per created holder, so the binder can reuse these references on
        // every rebind instead of searching the view tree again.
        val groupAddressModifier = holder.findViewById<Group>(R.id.group_itemaddressdealdatafield_modifier)
        val imageDeleteAddress = holder.findViewById<ImageView>(R.id.imageview_itemaddressdealdatafield_delete_address)
        val textViewModifier = holder.findViewById<TextView>(R.id.textview_itemaddressdealdatafield_modifier)
        val textViewLabel = holder.findViewById<TextView>(R.id.textview_itemaddressdealdatafield_label)
        val textViewStreetLabel = holder.findViewById<TextView>(R.id.textview_itemaddressdealdatafield_street_label)
        val editTextStreetValue = holder.findViewById<EditText>(R.id.edittext_itemaddressdealdatafield_street_value)
        val textViewCityLabel = holder.findViewById<TextView>(R.id.textview_itemaddressdealdatafield_city_label)
        val editTextCityValue = holder.findViewById<EditText>(R.id.edittext_itemaddressdealdatafield_city_value)
        val textViewStateLabel = holder.findViewById<TextView>(R.id.textview_itemaddressdealdatafield_state_label)
        val editTextStateValue = holder.findViewById<EditText>(R.id.edittext_itemaddressdealdatafield_state_value)
        val textViewZipCodeLabel = holder.findViewById<TextView>(R.id.textview_itemaddressdealdatafield_zip_label)
        val editTextZipCodeValue = holder.findViewById<EditText>(R.id.edittext_itemaddressdealdatafield_zip_value)
        val textViewCountryValue = holder.findViewById<TextView>(R.id.textview_itemaddressdealdatafield_country_value)
        val nestedAddressContainer = holder.findViewById<View>(R.id.constraitlayout_itemaddressdealdatafield_input_container)
        val textViewAddAddress = holder.findViewById<TextView>(R.id.textview_itemaddressdealdatafield_add_address)

        // Listeners are attached here rather than in the bind step, so a recycled row keeps
        // exactly one listener per view. Each listener is given the holder rather than a
        // particular item.
        textViewModifier.setOnClickListener(
                AddressFieldModifiersClickListener(owner, holder))
        textViewCountryValue.setOnClickListener(
                AddressFieldCountryClickListener(owner, holder))
        imageDeleteAddress.setOnClickListener(
                AddressFieldDeleteClickListener(owner, holder))
        textViewAddAddress.setOnClickListener(
                AddressFieldAddClickListener(holder, owner))

        // holder.bind only stores this callback. The library invokes it on every bind, after
        // holder.item has been set to the row's new item.
        holder.bind(AddressFieldBinder(holder, adapter, textViewModifier, groupAddressModifier,
                textViewLabel, textViewStreetLabel, editTextStreetValue, textViewCityLabel, editTextCityValue,
                textViewStateLabel, editTextStateValue, textViewZipCodeLabel, editTextZipCodeValue,
                textViewCountryValue, nestedAddressContainer, imageDeleteAddress, owner))

    }
}
