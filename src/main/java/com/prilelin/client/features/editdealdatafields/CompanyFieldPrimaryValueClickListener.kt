/*
 * Reports a tap on a company field's primary value as PrimaryFieldValueClicked. It carries the
 * field id, read from whatever item the holder has when the click happens.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.CompanyFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.UiEvent

class CompanyFieldPrimaryValueClickListener(private val owner: EditDealDataFieldsView,
                                            private val holder: AdapterDelegateViewHolder<CompanyFieldItem>) : View.OnClickListener {
    override fun onClick(v: View) {
        owner.uiEvents.accept(UiEvent.PrimaryFieldValueClicked(holder.item.field.fieldId))
    }

}
