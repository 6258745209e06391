/*
 * Sets up an address field row of the deal form when given a fresh view holder. It looks up every
 * child view once and attaches four click listeners, each built from the screen view and the
 * holder. It then registers an AddressFieldBinder as the holder's bind block. The
 * adapterdelegates4 library runs that bind block each time the holder is bound to an item, so the
 * views and listeners found here are reused across rebinds and only the binder's work repeats.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R

// Looks up the address item views, wires their click handlers and installs the bind block.
internal class AddressFieldItemBinder(
    private val addEditNewDealView: AddEditNewDealView
) : (AdapterDelegateViewHolder<AddEditNewDealView.AddressFieldItem>) -> Unit {

    /**
     * Runs once per created view holder. Doing all findViewById lookups here means rebinding a
     * recycled holder never searches the view tree again.
     */
    override fun invoke(holder: AdapterDelegateViewHolder<AddEditNewDealView.AddressFieldItem>) {
        val groupModifier = holder.findViewById<Group>(R.id.group_itemaddressdealdatafield_modifier)
        val imageViewDeleteAddress =
            holder.findViewById<ImageView>(R.id.imageview_itemaddressdealdatafield_delete_address)
        val textViewModifier = holder.findViewById<TextView>(R.id.textview_itemaddressdealdatafield_modifier)
        val textViewLabel = holder.findViewById<TextView>(R.id.textview_itemaddressdealdatafield_label)
        val textViewStreetLabel = holder.findViewById<TextView>(R.id.textview_itemaddressdealdatafield_street_label)
        val editTextStreetValue = holder.findViewById<EditText>(R.id.edittext_itemaddressdealdatafield_street_value)
        val textViewCityLabel = holder.findViewById<TextView>(R.id.textview_itemaddressdealdatafield_city_label)
        val editTextCityValue = holder.findViewById<EditText>(R.id.edittext_itemaddressdealdatafield_city_value)
        val textViewStateLabel = holder.findViewById<TextView>(R.id.textview_itemaddressdealdatafield_state_label)
        val editTextStateValue = holder.findViewById<EditText>(R.id.edittext_itemaddressdealdatafield_state_value)
        val textViewZipLabel = holder.findViewById<TextView>(R.id.textview_itemaddressdealdatafield_zip_label)
        val editTextZipValue = holder.findViewById<EditText>(R.id.edittext_itemaddressdealdatafield_zip_value)
        val textViewCountryValue = holder.findViewById<TextView>(R.id.textview_itemaddressdealdatafield_country_value)
        val containerInput = holder.findViewById<View>(R.id.constraitlayout_itemaddressdealdatafield_input_container)
        val textViewAddAddress = holder.findViewById<TextView>(R.id.textview_itemaddressdealdatafield_add_address)
        // Listeners are set outside the bind block, so each holder gets one instance of each. They
        // receive the holder itself rather than its current item.
        textViewModifier.setOnClickListener(ShowFieldModifiersClickListener(addEditNewDealView, holder))
        textViewCountryValue.setOnClickListener(ChooseCountryClickListener(addEditNewDealView, holder))
        imageViewDeleteAddress.setOnClickListener(DeleteFieldClickListener(addEditNewDealView, holder))
        textViewAddAddress.setOnClickListener(AddFieldClickListener(holder, addEditNewDealView))
        // Arguments are passed by position. Several share the TextView or EditText type, so
        // swapping two of them would still compile and would bind the wrong view.
        holder.bind(
            AddressFieldBinder(
                textViewModifier,
                holder,
                groupModifier,
                textViewLabel,
                textViewStreetLabel,
                editTextStreetValue,
                textViewCityLabel,
                editTextCityValue,
                textViewStateLabel,
                editTextStateValue,
                textViewZipLabel,
                editTextZipValue,
                textViewCountryValue,
                containerInput,
                imageViewDeleteAddress,
                addEditNewDealView
            )
        )
    }
}
