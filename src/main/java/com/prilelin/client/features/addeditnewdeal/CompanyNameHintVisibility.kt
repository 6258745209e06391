/*
 * Shows or hides the company name hint. Hiding uses INVISIBLE, so the label keeps its layout
 * space.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.View
import android.widget.TextView

internal class CompanyNameHintVisibility(private val textView: TextView) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        textView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}
