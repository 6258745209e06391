/*
 * Turns text-change CharSequence values into Strings for the debounced edit stream.
 */
package com.prilelin.client.features.editdealdatafields

internal object CharSequenceToString : (CharSequence) -> String {
    override fun invoke(it: CharSequence) = it.toString()
}
