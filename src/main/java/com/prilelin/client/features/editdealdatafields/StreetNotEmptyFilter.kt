package com.prilelin.client.features.editdealdatafields

/**
 * Returns true when the changed text is not empty.
 */
internal object StreetNotEmptyFilter : Function1<CharSequence, Boolean> {
	override fun invoke(it: CharSequence): Boolean {
		// Only length is checked, so whitespace-only text such as " " passes.
		return it.toString().length > 0
	}
}
