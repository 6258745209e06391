package com.prilelin.client.features.editdealdatafields

import android.view.View
import android.widget.TextView

/**
 * Shows the text view when true, otherwise makes it invisible.
 * Used in address field.
 */
internal class StreetVisibilitySetter(private val textView: TextView) : Function1<Boolean, Unit> {
	override fun invoke(visible: Boolean) {
		// INVISIBLE keeps the view's layout space, unlike GONE, so the row keeps its size.
		textView.visibility = if (visible) {
			View.VISIBLE
		} else {
			View.INVISIBLE
		}
	}

}
