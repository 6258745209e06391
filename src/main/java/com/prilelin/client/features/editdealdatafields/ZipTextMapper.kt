/*
 * Turns the changed zip text into a String of its current characters.
 */
package com.prilelin.client.features.editdealdatafields

internal object ZipTextMapper : Function1<CharSequence, String> {
	override fun invoke(it: CharSequence): String {
		return it.toString()
	}

}
