/*
 * True when the new text differs from what the comment EditText shows now, letting callers skip
 * setting identical text.
 */
package com.prilelin.client.features.taskdetails

import android.widget.EditText

class TextDiffersFromEditText(private val commentEditText: EditText) : (String) -> Boolean {
    override fun invoke(newText: String): Boolean {
        return newText != commentEditText.text.toString()
    }

}
