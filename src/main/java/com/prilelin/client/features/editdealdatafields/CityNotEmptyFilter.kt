package com.prilelin.client.features.editdealdatafields

/**
 * Returns true when the changed text is not empty.
 */
internal object CityNotEmptyFilter : Function1<CharSequence, Boolean> {
	/**
	 * Only length is checked, so whitespace-only text such as " " passes.
	 */
	override fun invoke(it: CharSequence): Boolean {
		return it.toString().length > 0
	}
}
