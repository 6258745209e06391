/*
 * Shows the text view for true. For false it hides it with INVISIBLE, so the view still takes its
 * space in the layout.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import android.widget.TextView

internal class VisibilitySetter(
    private val view: TextView
) : (Boolean) -> Unit {
    override fun invoke(
        visibility: Boolean
    ) {
        view.visibility = if (visibility) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }
}
