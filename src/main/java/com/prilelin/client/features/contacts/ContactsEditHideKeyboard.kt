/*
 * On each call, hides the soft keyboard and empties the text field, whatever Boolean is passed.
 */
package com.prilelin.client.features.contacts

import android.view.hideSoftKeyboard
import android.widget.EditText

internal class ContactsEditHideKeyboard(private val text: EditText): (Boolean) -> Unit {
    override fun invoke(isSearchVisible: Boolean) {
        text.hideSoftKeyboard()
        text.text.clear()
    }
}
