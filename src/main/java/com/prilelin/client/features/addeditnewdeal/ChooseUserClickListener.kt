/*
 * Click listener for a user field row that sends ChooseUserClicked.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.UiEvent
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.UserFieldItem

class ChooseUserClickListener(
    private val dealView: AddEditNewDealView,
    private val holder: AdapterDelegateViewHolder<UserFieldItem>
) : View.OnClickListener {

    override fun onClick(v: View) {
        // holder.item is read at tap time, so a recycled holder reports the field it is bound to
        // now.
        dealView.uiEvents.accept(UiEvent.ChooseUserClicked(holder.item.field.fieldId))
    }
}
