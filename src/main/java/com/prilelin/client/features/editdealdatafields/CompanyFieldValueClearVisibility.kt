/*
 * Shows the text view, or hides it as INVISIBLE, which keeps its layout space so neighbouring
 * views don't shift.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import android.widget.TextView

class CompanyFieldValueClearVisibility(private val textView: TextView) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        textView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}
