package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class DeleteFieldClickListener(
    private val pageView: AddEditContactDataPageView,
    private val holder: AdapterDelegateViewHolder<AddEditContactDataPageView.CompanyFieldItem>
) : View.OnClickListener {
    /**
     * The field id is read when clicked, so a rebound holder asks to delete its current item's
     * field.
     */
    override fun onClick(view: View) {
        pageView.uiEvents
            .accept(
                AddEditContactDataPageView.UiEvent.DeleteFieldClicked(
                    holder.item.field.fieldId
                )
            )
    }
}
