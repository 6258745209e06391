/*
 * Tests whether an editor action id is the IME send action; any other id gives false.
 */
package com.prilelin.client.features.taskdetails

import android.view.inputmethod.EditorInfo

object EditorActionIsFour : (Int) -> Boolean {
    override fun invoke(actionId: Int): Boolean {
        return actionId == EditorInfo.IME_ACTION_SEND
    }
}
