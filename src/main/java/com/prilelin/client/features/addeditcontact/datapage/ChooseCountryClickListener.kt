/*
 * On a tap, reports ChooseCountryClicked with the fieldId of the address item bound at tap time
 * through the owning page view's uiEvents. The holder type limits it to address rows.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class ChooseCountryClickListener(
    private val owner: AddEditContactDataPageView,
    private val adapterDelegate: AdapterDelegateViewHolder<AddEditContactDataPageView.AddressFieldItem>
) : View.OnClickListener {
    override fun onClick(view: View) {
        owner.uiEvents.accept(
            AddEditContactDataPageView.UiEvent.ChooseCountryClicked(
                adapterDelegate.item.field.fieldId
            )
        )
    }
}
