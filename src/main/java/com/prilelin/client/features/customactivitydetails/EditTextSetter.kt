/*
 * Replaces the edit field's whole text with the given draft, overwriting any existing content.
 */
package com.prilelin.client.features.customactivitydetails

import android.widget.EditText

internal class EditTextSetter(private val text: EditText) : (CharSequence) -> Unit {

    override fun invoke(draft: CharSequence) {
        text.setText(draft)
    }
}
