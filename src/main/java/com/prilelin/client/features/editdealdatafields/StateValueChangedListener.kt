/*
 * Forwards each new state text to the fields view's uiEvents as a StateFieldValueChanged event,
 * tagged with the holder item's field id.
 */
package com.prilelin.client.features.editdealdatafields

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

/**
 * On text changed listener used in address field.
 */
internal class StateValueChangedListener(
	private val fieldsView: EditDealDataFieldsView,
	private val holder: AdapterDelegateViewHolder<EditDealDataFieldsView.AddressFieldItem>
) : Function1<String, Unit> {
	override fun invoke(text: String) {
		// The field id is read from holder.item on every call, not captured when the listener is
		// built.
		fieldsView.uiEvents.accept(
			EditDealDataFieldsView.UiEvent.StateFieldValueChanged(
				holder.item.field.fieldId, text
			)
		)
	}
}
