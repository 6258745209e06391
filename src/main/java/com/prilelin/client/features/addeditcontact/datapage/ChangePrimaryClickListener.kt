/*
 * On a tap, sends ChangePrimaryFieldValueClicked to the owning page view's uiEvents, carrying the
 * fieldId of the item bound to the holder at tap time.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class ChangePrimaryClickListener(
    private val owner: AddEditContactDataPageView,
    private val adapterDelegate: AdapterDelegateViewHolder<out AddEditContactDataPageView.ContactDataFieldItem>
) : View.OnClickListener {
    override fun onClick(view: View) {
        owner.uiEvents.accept(
            AddEditContactDataPageView.UiEvent.ChangePrimaryFieldValueClicked(
                adapterDelegate.item.field.fieldId
            )
        )
    }
}
