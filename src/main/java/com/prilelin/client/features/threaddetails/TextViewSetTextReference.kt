/*
 * Sets the wrapped TextView's text to each value it receives, null included.
 */
package com.prilelin.client.features.threaddetails

import android.widget.TextView

internal class TextViewSetTextReference(private val textView: TextView) : (CharSequence?) -> Unit {

    override fun invoke(text: CharSequence?) {
        textView.text = text
    }
}
