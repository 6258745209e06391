/*
 * Writes a possibly null char sequence into the wrapped TextView's text.
 */
package com.prilelin.client.features.webformrespond.page

import android.widget.TextView

internal class TextViewSetter(private val textView: TextView) : (CharSequence?) -> Unit {
    override fun invoke(sequence: CharSequence?) {
        textView.text = sequence
    }
}
