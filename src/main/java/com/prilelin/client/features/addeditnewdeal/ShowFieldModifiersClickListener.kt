/*
 * Handles clicks on an address field row by emitting ShowFieldModifiersClicked with the fieldId of
 * the item bound at click time.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

class ShowFieldModifiersClickListener(private val view: AddEditNewDealView, private val holder: AdapterDelegateViewHolder<AddEditNewDealView.AddressFieldItem>) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.uiEvents.accept(AddEditNewDealView.UiEvent.ShowFieldModifiersClicked(holder.item.field.fieldId))
    }
}
