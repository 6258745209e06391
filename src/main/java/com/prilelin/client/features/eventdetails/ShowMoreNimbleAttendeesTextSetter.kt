/*
 * Sets the bound TextView's label from a flag, read through the view's own context: true shows the
 * show_less string and false shows show_more.
 */
package com.prilelin.client.features.eventdetails

import android.widget.TextView
import com.prilelin.client.common.R

class ShowMoreNimbleAttendeesTextSetter(private val view: TextView) : (Boolean) -> Unit {
    override fun invoke(showMoreLessNimbleAttendees: Boolean) {
        view.text = view.context.getString(
            if (showMoreLessNimbleAttendees) R.string.show_less else R.string.show_more
        )
    }
}
