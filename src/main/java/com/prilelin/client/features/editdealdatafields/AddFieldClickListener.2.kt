package com.prilelin.client.features.editdealdatafields

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

/**
 * Listener class for add field action.
 * Used in adapter delegate for address field.
 */
internal class AddFieldClickListener(
	private val holder: AdapterDelegateViewHolder<EditDealDataFieldsView.AddressFieldItem>,
	private val fieldsView: EditDealDataFieldsView
) : View.OnClickListener {
	override fun onClick(view: View) {
		// A field with no groupId sends no AddFieldClicked event, so the click does nothing.
		holder.item.field.groupId?.let {
			fieldsView.uiEvents.accept(
				EditDealDataFieldsView.UiEvent.AddFieldClicked(
					it
				)
			)
		}
	}
}
