/*
 * Two click listeners send AddFieldClicked with the tapped row's group id through
 * fieldsView.uiEvents, one for editable field rows and one for address rows. Each reads
 * holder.item at click time, so a recycled holder reports the item it shows now.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class AddFieldClickListener(
    private val holder: AdapterDelegateViewHolder<EditDealDataFieldsView.EditableFieldItem>,
    private val fieldsView: EditDealDataFieldsView
): View.OnClickListener {

    override fun onClick(v: View) {
        // A field with a null groupId sends no event, so the tap has no effect.
        holder.item.field.groupId?.let { groupId ->
            fieldsView.uiEvents.accept(EditDealDataFieldsView.UiEvent.AddFieldClicked(groupId))
        }
    }
}

/**
 * Listener class for add field action.
 * Used in adapter delegate for address field.
 */
internal class AddressFieldAddClickListener(
	private val holder: AdapterDelegateViewHolder<EditDealDataFieldsView.AddressFieldItem>,
	private val fieldsView: EditDealDataFieldsView
) : View.OnClickListener {
	override fun onClick(view: View) {
		holder.item.field.groupId?.let {
			fieldsView.uiEvents.accept(
				EditDealDataFieldsView.UiEvent.AddFieldClicked(
					it
				)
			)
		}
	}
}
