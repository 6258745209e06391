/*
 * Sends each text change as TextFieldChanged, with the field id and value unchanged and in that
 * order, to uiEvents.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

internal class TextFieldChangeHandler(
    private val view: NewDealDetailsView
) : (String, String) -> Unit {
    override fun invoke(fieldId: String, fieldValue: String) =
        view.uiEvents.accept(UiEvent.TextFieldChanged(fieldId, fieldValue))
}
