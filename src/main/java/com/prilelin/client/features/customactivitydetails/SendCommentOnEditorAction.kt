/*
 * Turns an editor action into a SendCommentClicked event that carries the edit field's current
 * text.
 */
package com.prilelin.client.features.customactivitydetails

import android.widget.EditText

internal class SendCommentOnEditorAction(private val text: EditText) :
    (Int) -> CustomActivityDetailsView.UiEvent.SendCommentClicked {

    override fun invoke(actionId: Int): CustomActivityDetailsView.UiEvent.SendCommentClicked {
        // Focus is cleared before the text is read; the action id itself is not used.
        text.clearFocus()
        return CustomActivityDetailsView.UiEvent.SendCommentClicked(text.text.toString())
    }
}
