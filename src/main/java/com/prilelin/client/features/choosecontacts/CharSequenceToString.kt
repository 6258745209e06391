/*
 * Converts any CharSequence, such as an Editable from a text field, into a String with the same
 * characters.
 */
package com.prilelin.client.features.choosecontacts

object CharSequenceToString: (CharSequence) -> String {

    override fun invoke(input: CharSequence): String =
        input.toString()

}
