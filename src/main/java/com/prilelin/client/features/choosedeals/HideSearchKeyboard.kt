/*
 * Hides the search field's soft keyboard and clears its text; the flag argument is ignored.
 */
package com.prilelin.client.features.choosedeals

import android.view.hideSoftKeyboard
import android.widget.EditText

private class HideSearchKeyboard(private val text: EditText) : (Boolean) -> Unit {

    override fun invoke(visible: Boolean) {
        text.hideSoftKeyboard()
        text.text.clear()
    }
}
