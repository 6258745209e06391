package com.prilelin.client.features.addeditnewdeal

import android.view.View
import android.widget.TextView

/**
 * Hides with INVISIBLE, not GONE, keeping the view's space in the layout.
 */
class TextVisibilitySetterThird(private val textView: TextView) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        if (p1) {
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.INVISIBLE
        }
    }
}
