/*
 * Converts the given character sequence to a String by calling toString.
 */
package com.prilelin.client.features.contacts

internal object ContactsEditToText: (CharSequence) -> String {
    override fun invoke(it: CharSequence) = it.toString()
}
