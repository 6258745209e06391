/*
 * True when the given string differs from the EditText's current text. For example, "jo" against
 * typed "john" passes, and an exact match fails.
 */
package com.prilelin.client.features.choosecontacts

import android.widget.EditText

class QueryDiffersFromTextFilter(private val editText: EditText) :
    (String) -> Boolean {

    override fun invoke(
        input: String
    ): Boolean = input != editText.text.toString()
}
