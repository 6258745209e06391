/*
 * Shows the zip label while the input has text; INVISIBLE, unlike GONE, keeps the label's layout
 * space.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.View
import android.widget.TextView

internal class ZipLabelVisibility(private val view: TextView) : (Boolean) -> Unit {
    override fun invoke(hasText: Boolean) {
        view.visibility = if (hasText) View.VISIBLE else View.INVISIBLE
    }
}
