/*
 * Holds two click listeners that both emit DeleteFieldClicked with the fieldId of the holder's
 * bound item, read at click time; one serves address field rows and one serves company field rows.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

class DeleteFieldClickListener(private val view: AddEditNewDealView, private val holder: AdapterDelegateViewHolder<AddEditNewDealView.AddressFieldItem>) : View.OnClickListener {
    override fun onClick(v: View) {
        view.uiEvents.accept(AddEditNewDealView.UiEvent.DeleteFieldClicked(holder.item.field.fieldId))
    }
}

/**
 * Company-row variant; its onClick takes a nullable View because the clicked view is never read.
 */
internal class DeleteClickListener(
    private val addEditNewDealView: AddEditNewDealView,
    private val holder: AdapterDelegateViewHolder<AddEditNewDealView.CompanyFieldItem>
) : View.OnClickListener {

    override fun onClick(view: View?) {
        addEditNewDealView.uiEvents.accept(AddEditNewDealView.UiEvent.DeleteFieldClicked(holder.item.field.fieldId))
    }
}
