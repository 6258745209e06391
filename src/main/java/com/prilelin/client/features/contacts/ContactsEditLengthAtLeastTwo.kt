/*
 * Returns true once the text has two or more characters, and false for empty or one-character
 * text.
 */
package com.prilelin.client.features.contacts

internal object ContactsEditLengthAtLeastTwo: (CharSequence) -> Boolean {
    override fun invoke(it: CharSequence) = it.length >= 2
}
