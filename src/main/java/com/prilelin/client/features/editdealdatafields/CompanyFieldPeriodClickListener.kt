/*
 * Sends ChooseCompanyPeriodClicked with the field id and the field's company to the owner's
 * uiEvents. Both values are read from holder.item when the click happens, so the event matches the
 * row as it is currently bound.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.CompanyFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.UiEvent
import com.prilelin.client.domain.entities.company

class CompanyFieldPeriodClickListener(private val owner: EditDealDataFieldsView,
                                      private val holder: AdapterDelegateViewHolder<CompanyFieldItem>) : View.OnClickListener {
    override fun onClick(v: View) {
        owner.uiEvents.accept(UiEvent.ChooseCompanyPeriodClicked(holder.item.field.fieldId, holder.item.field.company))
    }

}
