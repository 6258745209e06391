/*
 * Sets the toolbar title from an activity type name: a non-empty name fills a string template, and
 * an empty one falls back to a generic title resource.
 */
package com.prilelin.client.features.customactivitydetails

import android.annotation.SuppressLint
import androidx.appcompat.widget.Toolbar
import com.prilelin.client.common.R

internal class ToolbarTitleUpdater(private val toolbar: Toolbar) : (String) -> Unit {

    @SuppressLint("DefaultLocale")
    override fun invoke(s: String) {
        // capitalize upper-cases only the first character, so "yoga" is inserted into the template
        // as "Yoga".
        val title = if (s.isNotEmpty()) {
            toolbar.resources.getString(R.string.custom_activity_details_template, s.capitalize())
        } else null

        toolbar.title = title ?: toolbar.resources.getString(R.string.custom_activity_details)
    }
}
