package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import android.widget.EditText

/**
 * Puts the caret after the text when a field's input takes focus, so typing continues the value.
 * It needs no holder: the input it is set on is the view it is given.
 */
internal object EditableFieldFocusChangeListener : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus && view is EditText) view.setSelection(view.text.length)
    }
}
