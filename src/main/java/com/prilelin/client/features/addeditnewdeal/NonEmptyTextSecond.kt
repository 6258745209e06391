package com.prilelin.client.features.addeditnewdeal

/**
 * True for any non-empty text; whitespace alone, like " ", counts.
 */
object NonEmptyTextSecond : (CharSequence) -> Boolean {
    override fun invoke(p1: CharSequence): Boolean = p1.toString().isNotEmpty()
}
