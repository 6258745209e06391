/*
 * True when the given query differs from the EditText's current text, compared as strings.
 */
package com.prilelin.client.features.webformrespond.page

import android.widget.EditText

class SearchQueryDiffersFromText(
    private val editText: EditText
) : (String) -> Boolean {
    override fun invoke(query: String) = query != editText.text.toString()
}
