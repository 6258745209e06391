/*
 * Handles clicks on an address field row: it reads the groupId of the item bound at click time
 * and, only when that is non-null, emits AddFieldClicked with it on the view's uiEvents.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

class AddFieldClickListener(private val holder: AdapterDelegateViewHolder<AddEditNewDealView.AddressFieldItem>, private val view: AddEditNewDealView) : View.OnClickListener {
    override fun onClick(v: View) {
        holder.item.field.groupId?.let { view.uiEvents.accept(AddEditNewDealView.UiEvent.AddFieldClicked(it)) }
    }
}
