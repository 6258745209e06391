/*
 * Writes the given text into the comment EditText, replacing its whole contents.
 */
package com.prilelin.client.features.taskdetails

import android.widget.EditText

class EditTextTextSetter(private val commentEditText: EditText) : (CharSequence) -> Unit {
    override fun invoke(text: CharSequence) {
        commentEditText.setText(text)
    }
}
