/*
 * Sends a tap on a date row's change-primary control to the page's uiEvents as
 * ChangePrimaryFieldValueClicked, with the field id of the item the holder holds when tapped.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class DateFieldChangePrimaryClickListener(
    private val pageView: AddEditContactDataPageView,
    private val holder: AdapterDelegateViewHolder<AddEditContactDataPageView.DateFieldItem>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        pageView.uiEvents.accept(
            AddEditContactDataPageView.UiEvent.ChangePrimaryFieldValueClicked(holder.item.field.fieldId)
        )
    }
}
