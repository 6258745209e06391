package com.prilelin.client.features.calldetails

import android.widget.EditText

/**
 * Maps the send editor action to the ui event carrying the entered comment.
 */
class SendCommentClickMapper(private val editText: EditText) : (Int) -> CallDetailsView.UiEvent.SendCommentClicked {

    /**
     * actionId is ignored; the field loses focus and its current text is sent.
     */
    override fun invoke(actionId: Int): CallDetailsView.UiEvent.SendCommentClicked {
        editText.clearFocus()
        return CallDetailsView.UiEvent.SendCommentClicked(editText.text.toString())
    }
}
