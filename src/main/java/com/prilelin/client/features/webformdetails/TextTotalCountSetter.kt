/*
 * Puts each incoming text into the constructor's TextView, same behavior as TextNewCountSetter.
 */
package com.prilelin.client.features.webformdetails

import android.widget.TextView

internal class TextTotalCountSetter(private val textView: TextView) : Function1<CharSequence, Unit>{
    override fun invoke(text: CharSequence) = textView.run { setText(text) }
}
