/*
 * Sets the zip label's visibility from a flag; when false it uses INVISIBLE, not GONE, so the
 * label keeps its space.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import android.widget.TextView

internal class ZipLabelVisibilityBinder(
    private val view: TextView
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        view.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }
}
