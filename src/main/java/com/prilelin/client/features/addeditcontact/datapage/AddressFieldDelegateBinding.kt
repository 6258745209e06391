/*
 * Builds the wiring for one address row in the contact data page list, for each view holder the
 * adapter creates. It finds every view of the row by id and gives five of them (delete, modifier,
 * country, add address and change primary) listener objects that each receive pageView and the
 * holder itself rather than a fixed item. The found views, together with adapter, holder and
 * pageView, are then handed to a single AddressFieldBinding that the holder runs on each bind.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

/**
 * Runs per created view holder. It looks up the address row's views once and attaches click
 * listeners. Per-item filling is left to AddressFieldBinding.
 */
internal class AddressFieldDelegateBinding(
    private val pageView: AddEditContactDataPageView,
    private val adapter: HeterogeneousAdapter
) : (AdapterDelegateViewHolder<AddEditContactDataPageView.AddressFieldItem>) -> Unit {
    override fun invoke(holder: AdapterDelegateViewHolder<AddEditContactDataPageView.AddressFieldItem>) {
        // The title and the modifier group are only looked up here, not given listeners; the Group
        // is a ConstraintLayout helper whose visibility applies to all the views it references, so
        // the modifier controls can be shown or hidden together.
        val titleView =
            holder.findViewById<TextView>(R.id.textview_itemaddresscontactdatafield_title)
        val modifierGroup =
            holder.findViewById<Group>(R.id.group_itemaddresscontactdatafield_modifier)

        val deleteAddressView =
            holder.findViewById<ImageView>(R.id.imageview_itemaddresscontactdatafield_delete_address)
        // Listeners are set once per holder at this point and not in the per-item binding, so
        // rebinding the holder to another item does not replace them.
        deleteAddressView.setOnClickListener(
            DeleteFieldClickListener(pageView, holder)
        )

        val iconView =
            holder.findViewById<ImageView>(R.id.imageview_itemaddresscontactdatafield_icon)
        // Of the text parts of the row, only the modifier view, the country value and the add and
        // change-primary views get click listeners here; street, city, state and zip are EditTexts
        // that are only looked up and then handed to AddressFieldBinding.
        val modifierView =
            holder.findViewById<TextView>(R.id.textview_itemaddresscontactdatafield_modifier)
        modifierView.setOnClickListener(
            ShowFieldModifiersClickListener(pageView, holder)
        )

        val labelContainer =
            holder.findViewById<View>(R.id.fleboxlayout_itemaddresscontactdatafield_label)
        val labelView =
            holder.findViewById<TextView>(R.id.textview_itemaddresscontactdatafield_label)
        val primaryLabelView =
            holder.findViewById<TextView>(R.id.textview_itemaddresscontactdatafield_primary_label)
        val streetLabelView =
            holder.findViewById<TextView>(R.id.textview_itemaddresscontactdatafield_street_label)
        val streetValueView =
            holder.findViewById<EditText>(R.id.edittext_itemaddresscontactdatafield_street_value)
        val cityLabelView =
            holder.findViewById<TextView>(R.id.textview_itemaddresscontactdatafield_city_label)
        val cityValueView =
            holder.findViewById<EditText>(R.id.edittext_itemaddresscontactdatafield_city_value)
        val stateLabelView =
            holder.findViewById<TextView>(R.id.textview_itemaddresscontactdatafield_state_label)
        val stateValueView =
            holder.findViewById<EditText>(R.id.edittext_itemaddresscontactdatafield_state_value)
        val zipLabelView =
            holder.findViewById<TextView>(R.id.textview_itemaddresscontactdatafield_zip_label)
        val zipValueView =
            holder.findViewById<EditText>(R.id.edittext_itemaddresscontactdatafield_zip_value)
        val countryValueView =
            holder.findViewById<TextView>(R.id.textview_itemaddresscontactdatafield_country_value)
        countryValueView.setOnClickListener(
            ChooseCountryClickListener(pageView, holder)
        )
        val inputContainer =
            holder.findViewById<View>(R.id.constraitlayout_itemaddresscontactdatafield_input_container)
        val addAddressView =
            holder.findViewById<TextView>(R.id.textview_itemaddresscontactdatafield_add_address)
        // AddFieldClickListener takes holder first and pageView second, the reverse of the other
        // listeners built in this method.
        addAddressView.setOnClickListener(
            AddFieldClickListener(holder, pageView)
        )

        val changePrimaryView =
            holder.findViewById<TextView>(R.id.textview_itemaddresscontactdatafield_change_primary)
        changePrimaryView.setOnClickListener(
            ChangePrimaryClickListener(pageView, holder)
        )

        // AddressFieldBinding gets its views by position, and many of them share the type TextView
        // or EditText, so swapping two arguments would still compile but bind the wrong view;
        // change this list and its constructor together.
        holder.bind(
            AddressFieldBinding(
                adapter,
                holder,
                iconView,
                titleView,
                modifierView,
                modifierGroup,
                labelContainer,
                labelView,
                primaryLabelView,
                streetLabelView,
                streetValueView,
                cityLabelView,
                cityValueView,
                stateLabelView,
                stateValueView,
                zipLabelView,
                zipValueView,
                countryValueView,
                inputContainer,
                addAddressView,
                changePrimaryView,
                pageView
            )
        )
    }
}
