/*
 * Maps a CharSequence to a String by calling its toString method.
 */
package com.prilelin.client.features.webformrespond.page

object CharSequenceToStringMapper: (CharSequence) -> String {
    override fun invoke(text: CharSequence) = text.toString()
}
