package com.prilelin.client.features.calldetails

import android.widget.EditText

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to [EditText.setText] bound to the given EditText.
 */
class EditTextSetTextRef(receiver: Any) : FunctionReferenceImpl(
    1, receiver, EditText::class.java, "setText", "setText(Ljava/lang/CharSequence;)V", 0
), (CharSequence) -> Unit {
    /**
     * The cast assumes an EditText receiver; any other receiver type throws ClassCastException
     * here.
     */
    override fun invoke(text: CharSequence) = (receiver as EditText).setText(text)
}
