package com.prilelin.client.features.addeditnewdeal

/**
 * True for any non-empty text, including whitespace only, such as " ".
 */
object NonEmptyText : (CharSequence) -> Boolean {
    override fun invoke(p1: CharSequence): Boolean = p1.toString().isNotEmpty()
}
