/*
 * On click, sends ChooseCompanyPeriodClicked with the bound field's id and company to the screen's
 * uiEvents.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.domain.entities.company

internal class CompanyPeriodClickListener(
    private val addEditNewDealView: AddEditNewDealView,
    private val holder: AdapterDelegateViewHolder<AddEditNewDealView.CompanyFieldItem>
) : View.OnClickListener {

    /**
     * The item is read at click time, so a recycled holder reports the item it holds now, not the
     * one it was created with.
     */
    override fun onClick(view: View?) {
        addEditNewDealView.uiEvents.accept(
            AddEditNewDealView.UiEvent.ChooseCompanyPeriodClicked(holder.item.field.fieldId, holder.item.field.company)
        )
    }
}
