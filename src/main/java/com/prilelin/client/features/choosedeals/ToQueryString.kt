/*
 * Turns the CharSequence it receives into a String by calling toString.
 */
package com.prilelin.client.features.choosedeals

private object ToQueryString : (CharSequence) -> String {

    override fun invoke(query: CharSequence) = query.toString()
}
