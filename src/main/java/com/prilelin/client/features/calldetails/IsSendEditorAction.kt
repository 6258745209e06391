package com.prilelin.client.features.calldetails

import android.view.inputmethod.EditorInfo

/**
 * Checks if specified actionId is the send IME action.
 */
object IsSendEditorAction: (Int) -> Boolean {
    /**
     * Other IME actions such as done or next yield false.
     */
    override fun invoke(actionId: Int) =
        actionId == EditorInfo.IME_ACTION_SEND
}
