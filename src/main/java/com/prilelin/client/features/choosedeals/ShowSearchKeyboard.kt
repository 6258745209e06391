/*
 * Focuses the search field and shows the soft keyboard, and ignores the flag argument.
 */
package com.prilelin.client.features.choosedeals

import android.view.showSoftKeyboard
import android.widget.EditText

private class ShowSearchKeyboard(private val text: EditText) : (Boolean) -> Unit {

    override fun invoke(visible: Boolean) {
        // Posting defers the focus and keyboard request to a later pass of the view's message
        // queue instead of running it during this call.
        text.post {
            text.requestFocus()
            text.showSoftKeyboard()
        }
    }
}
