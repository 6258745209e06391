/*
 * Two click listeners send DeleteFieldClicked with the tapped row's field id, one for editable
 * field rows and one for address rows. The id comes from holder.item at click time, so a recycled
 * holder deletes the field it currently shows.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class DeleteFieldClickListener(
    private val fieldsView: EditDealDataFieldsView,
    private val holder: AdapterDelegateViewHolder<EditDealDataFieldsView.EditableFieldItem>
): View.OnClickListener {
    override fun onClick(v: View) {
        fieldsView.uiEvents.accept(EditDealDataFieldsView.UiEvent.DeleteFieldClicked(holder.item.field.fieldId))
    }
}

/**
 * Listener class for delete field action.
 * Used in adapter delegate for address field.
 */
internal class AddressFieldDeleteClickListener(
	private val fieldsView: EditDealDataFieldsView,
	private val holder: AdapterDelegateViewHolder<EditDealDataFieldsView.AddressFieldItem>
) : View.OnClickListener {
	override fun onClick(view: View) {
		fieldsView.uiEvents.accept(
			EditDealDataFieldsView.UiEvent.DeleteFieldClicked(
				holder.item.field.fieldId
			)
		)
	}
}
