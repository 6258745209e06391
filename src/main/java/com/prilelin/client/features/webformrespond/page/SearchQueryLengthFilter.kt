/*
 * Passes text of two or more characters; "a" fails, "ab" passes.
 */
package com.prilelin.client.features.webformrespond.page

object SearchQueryLengthFilter: (CharSequence) -> Boolean {
    override fun invoke(text: CharSequence) = text.length >= 2
}
