/*
 * On each click, reads the field bound to the given view holder at that moment and sends
 * ChooseUserClicked with its field id to the page view's uiEvents, ignoring the clicked view.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

class UserFieldChooseClickListener(
    private val pageView: AddEditContactDataPageView,
    private val holder: AdapterDelegateViewHolder<AddEditContactDataPageView.UserFieldItem>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        pageView.uiEvents.accept(
            AddEditContactDataPageView.UiEvent.ChooseUserClicked(holder.item.field.fieldId)
        )
    }
}
