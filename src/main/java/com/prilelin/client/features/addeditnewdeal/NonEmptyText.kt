/*
 * Returns true when the text has at least one character, so whitespace-only text counts as
 * non-empty.
 */
package com.prilelin.client.features.addeditnewdeal

object NonEmptyText : (CharSequence) -> Boolean {
    override fun invoke(text: CharSequence): Boolean = text.toString().isNotEmpty()
}
