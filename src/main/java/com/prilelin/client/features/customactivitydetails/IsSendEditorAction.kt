/*
 * True only when the keyboard editor action id is the send action.
 */
package com.prilelin.client.features.customactivitydetails

import android.view.inputmethod.EditorInfo

internal object IsSendEditorAction : (Int) -> Boolean {
    override fun invoke(actionId: Int): Boolean {
        return actionId == EditorInfo.IME_ACTION_SEND
    }
}
