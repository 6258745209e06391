/*
 * Maps zip text to true when it holds at least one character.
 */
package com.prilelin.client.features.addeditnewdeal

internal object ZipHasTextPredicate : (CharSequence) -> Boolean {
    override fun invoke(text: CharSequence): Boolean {
        return text.toString().isNotEmpty()
    }
}
