/*
 * Accepts text of two or more characters; empty and single-character input fail.
 */
package com.prilelin.client.features.choosecontacts

object MinimumLengthFilter: (CharSequence) -> Boolean {

    override fun invoke(input: CharSequence): Boolean =
        input.length >= 2

}
