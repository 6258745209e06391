/*
 * Turns a tap on a company field's delete control into a DeleteFieldClicked event on the owner's
 * uiEvents. The field id is read from holder.item inside onClick, so a recycled holder reports the
 * item it shows at tap time.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.CompanyFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.UiEvent

class CompanyFieldDeleteClickListener(private val owner: EditDealDataFieldsView,
                                      private val holder: AdapterDelegateViewHolder<CompanyFieldItem>) : View.OnClickListener {
    override fun onClick(v: View) {
        owner.uiEvents.accept(UiEvent.DeleteFieldClicked(holder.item.field.fieldId))
    }

}
