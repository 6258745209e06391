package com.prilelin.client.features.addeditnewdeal

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class DeleteFieldClickListener(
    private val addEditNewDealView: AddEditNewDealView,
    private val holder: AdapterDelegateViewHolder<AddEditNewDealView.CompanyFieldItem>
) : View.OnClickListener {

    /**
     * The field id is taken from the holder's current item when clicked, not when attached.
     */
    override fun onClick(view: View?) {
        addEditNewDealView.uiEvents.accept(AddEditNewDealView.UiEvent.DeleteFieldClicked(holder.item.field.fieldId))
    }
}
