package com.prilelin.client.features.addeditnewdeal

import android.view.View
import android.widget.TextView

/**
 * INVISIBLE rather than GONE, so hiding never shifts the surrounding layout.
 */
class TextVisibilitySetterSecond(private val textView: TextView) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        if (p1) {
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.INVISIBLE
        }
    }
}
