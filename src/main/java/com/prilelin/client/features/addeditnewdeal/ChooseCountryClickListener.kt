/*
 * Handles clicks on an address field row by emitting ChooseCountryClicked with the fieldId of the
 * item bound at click time, so a recycled holder reports its current item.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

class ChooseCountryClickListener(private val view: AddEditNewDealView, private val holder: AdapterDelegateViewHolder<AddEditNewDealView.AddressFieldItem>) : View.OnClickListener {
    override fun onClick(v: View) {
        view.uiEvents.accept(AddEditNewDealView.UiEvent.ChooseCountryClicked(holder.item.field.fieldId))
    }
}
