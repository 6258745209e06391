package com.prilelin.client.features.taskdetails

import android.widget.EditText

class EditTextTextSetter(private val commentEditText: EditText) : (CharSequence) -> Unit {
    override fun invoke(p1: CharSequence) {
        // setText replaces the whole content and fires any attached text watchers.
        commentEditText.setText(p1)
    }
}
