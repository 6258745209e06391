package com.prilelin.client.features.addeditnewdeal

import android.view.View
import android.widget.TextView

/**
 * Hiding uses INVISIBLE, not GONE, so the view keeps its layout space.
 */
class TextVisibilitySetter(private val textView: TextView) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        if (p1) {
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.INVISIBLE
        }
    }
}
