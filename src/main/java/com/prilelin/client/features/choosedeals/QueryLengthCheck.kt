/*
 * Accepts a query of two or more characters: "ab" passes and "a" fails.
 */
package com.prilelin.client.features.choosedeals

private object QueryLengthCheck : (CharSequence) -> Boolean {

    override fun invoke(query: CharSequence) = query.length >= 2
}
