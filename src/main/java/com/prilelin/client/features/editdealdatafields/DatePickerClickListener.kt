/*
 * Turns a click on a date-field row's date text into a DatePickerClicked event on the owner's
 * uiEvents, carrying the field's fieldId.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.DateFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.UiEvent

internal class DatePickerClickListener(private val owner: EditDealDataFieldsView,
                                       private val holder: AdapterDelegateViewHolder<DateFieldItem>)
    : View.OnClickListener
{
    override fun onClick(view: View)
    {
        // holder.item is read at click time, so a recycled holder reports the field it currently
        // shows.
        owner.uiEvents.accept(
            UiEvent.DatePickerClicked(holder.item.field.fieldId)
        )
    }
}
