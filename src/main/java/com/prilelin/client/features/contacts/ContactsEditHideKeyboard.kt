package com.prilelin.client.features.contacts

import android.view.hideSoftKeyboard
import android.widget.EditText

internal class ContactsEditHideKeyboard(private val text: EditText): (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // Hides the keyboard, then empties the field; the flag is ignored.
        text.hideSoftKeyboard()
        text.text.clear()
    }
}
