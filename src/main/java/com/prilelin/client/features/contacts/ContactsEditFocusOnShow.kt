/*
 * On each call, focuses the text field and opens the soft keyboard, whatever Boolean is passed.
 * Both steps are posted to the field's message queue, so they run later on the UI thread.
 */
package com.prilelin.client.features.contacts

import android.view.showSoftKeyboard
import android.widget.EditText

internal class ContactsEditFocusOnShow(private val text: EditText): (Boolean) -> Unit {
    override fun invoke(isSearchVisible: Boolean) {
        text.post {
            text.requestFocus()
            text.showSoftKeyboard()
        }
    }
}
