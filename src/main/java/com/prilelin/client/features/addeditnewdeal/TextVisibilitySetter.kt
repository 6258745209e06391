/*
 * Maps a Boolean to the TextView's visibility: true shows it.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.View
import android.widget.TextView

class TextVisibilitySetter(private val textView: TextView) : (Boolean) -> Unit {
    override fun invoke(isVisible: Boolean) {
        if (isVisible) {
            textView.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the text's layout space.
            textView.visibility = View.INVISIBLE
        }
    }
}
