package com.prilelin.client.features.calldetails

import android.widget.EditText

/**
 * Compares immutable string with mutable EditText text.
 */
class TextDiffersFromEditText(private val editText: EditText) : (String) -> Boolean {
    /**
     * Reads the field's current text on every call, so the result follows typing.
     */
    override fun invoke(text: String): Boolean =
        text != editText.text.toString()
}
