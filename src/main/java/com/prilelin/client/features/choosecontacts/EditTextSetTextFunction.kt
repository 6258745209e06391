/*
 * Function form of EditText.setText: it replaces the field's whole content with the given text.
 */
package com.prilelin.client.features.choosecontacts

import android.widget.EditText

class EditTextSetTextFunction(private val editText: EditText) :
    (CharSequence) -> Unit {

    override fun invoke(input: CharSequence) =
        editText.setText(input)

}
