package com.prilelin.client.features.addeditnewdeal

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

/**
 * Reports a delete click with the field id of the holder's current item.
 */
class DeleteFieldClickListener(private val view: AddEditNewDealView, private val holder: AdapterDelegateViewHolder<AddEditNewDealView.AddressFieldItem>) : View.OnClickListener {
    override fun onClick(v: View) {
        view.uiEvents.accept(AddEditNewDealView.UiEvent.DeleteFieldClicked(holder.item.field.fieldId))
    }
}
