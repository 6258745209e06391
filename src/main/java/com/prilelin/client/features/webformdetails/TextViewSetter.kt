/*
 * Wraps a TextView as a callable that replaces its text with each message it receives.
 */
package com.prilelin.client.features.webformdetails

import android.widget.TextView

class TextViewSetter(
    private val textView: TextView,
) : (CharSequence) -> @JvmWildcard Unit {

    override fun invoke(message: CharSequence) {
        textView.text = message
    }
}
