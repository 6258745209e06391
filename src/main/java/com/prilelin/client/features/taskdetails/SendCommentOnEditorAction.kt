/*
 * Builds a SendCommentClicked event from the comment field's current text; the action id is
 * ignored.
 */
package com.prilelin.client.features.taskdetails

import android.widget.EditText

class SendCommentOnEditorAction(private val commentEditText: EditText) : (Int) -> TaskDetailsView.UiEvent.SendCommentClicked {
    override fun invoke(actionId: Int): TaskDetailsView.UiEvent.SendCommentClicked {
        // Focus leaves the field before the event is built, and the text is read afterwards and
        // left in place.
        commentEditText.clearFocus()
        return TaskDetailsView.UiEvent.SendCommentClicked(commentEditText.text.toString())
    }
}
