/*
 * On a click, sends ChooseCompanyPeriodClicked to pageView.uiEvents with both the fieldId and the
 * company of the item the holder shows at click time; because it reads holder.item when clicked, a
 * recycled holder reports its current field.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class CompanyPeriodClickListener(
    private val pageView: AddEditContactDataPageView,
    private val holder: AdapterDelegateViewHolder<AddEditContactDataPageView.CompanyFieldItem>
) : View.OnClickListener {
    override fun onClick(view: View) {
        pageView.uiEvents
            .accept(
                AddEditContactDataPageView.UiEvent.ChooseCompanyPeriodClicked(
                    holder.item.field.fieldId,
                    holder.item.field.company
                )
            )
    }
}
