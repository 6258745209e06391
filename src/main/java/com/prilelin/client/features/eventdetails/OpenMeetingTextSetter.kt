/*
 * Sets the bound TextView's text to the meeting button name that the view's context derives from
 * the given URL.
 */
package com.prilelin.client.features.eventdetails

import android.content.getMeetingButtonName
import android.widget.TextView

class OpenMeetingTextSetter(private val view: TextView) : (String) -> Unit {
    override fun invoke(url: String) {
        view.text = view.context.getMeetingButtonName(url)
    }
}
