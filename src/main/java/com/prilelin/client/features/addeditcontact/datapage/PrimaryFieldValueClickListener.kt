/*
 * On a click, sends PrimaryFieldValueClicked to pageView.uiEvents carrying only the fieldId of the
 * company item the holder shows at that moment; the holder type limits it to company field rows.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class PrimaryFieldValueClickListener(
    private val pageView: AddEditContactDataPageView,
    private val holder: AdapterDelegateViewHolder<AddEditContactDataPageView.CompanyFieldItem>
) : View.OnClickListener {
    override fun onClick(view: View) {
        pageView.uiEvents
            .accept(
                AddEditContactDataPageView.UiEvent.PrimaryFieldValueClicked(
                    holder.item.field.fieldId
                )
            )
    }
}
