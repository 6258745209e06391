package com.prilelin.client.features.calldetails

import android.widget.EditText

/**
 * [EditText.setText] bound to the given EditText.
 */
class EditTextSetTextRef(private val receiver: EditText) : (CharSequence) -> Unit {
    override fun invoke(text: CharSequence) = receiver.setText(text)
}
