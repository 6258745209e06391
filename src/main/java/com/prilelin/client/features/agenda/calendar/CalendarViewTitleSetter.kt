/*
 * Writes the given title text into the wrapped TextView, replacing whatever it showed before.
 */
package com.prilelin.client.features.agenda.calendar

import android.widget.TextView

class CalendarViewTitleSetter(private val textView: TextView) : (CharSequence) -> Unit {
    override fun invoke(sequence: CharSequence) {
        textView.text = sequence
    }
}
