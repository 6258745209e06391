/*
 * Writes the given text into the EditText through setText, replacing whatever it currently shows.
 */
package com.prilelin.client.features.webformrespond.page

import android.widget.EditText

class SearchTextSetter(
    private val editText: EditText
) : (CharSequence) -> Unit {
    override fun invoke(text: CharSequence) {
        editText.setText(text)
    }
}
