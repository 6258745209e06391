/*
 * Turns a click on a choice-field row's value into a ShowFieldValuesClicked event on the owner's
 * uiEvents, carrying the field's fieldId.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.ChoiceFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.UiEvent

internal class ShowFieldValuesClickListener(private val owner: EditDealDataFieldsView,
                                            private val holder: AdapterDelegateViewHolder<ChoiceFieldItem>)
    : View.OnClickListener
{
    override fun onClick(view: View)
    {
        // The item is looked up when clicked, not when the listener is made, so recycling the
        // holder keeps the id current.
        owner.uiEvents.accept(
            UiEvent.ShowFieldValuesClicked(holder.item.field.fieldId)
        )
    }
}
