/*
 * Lets input through only when its string form has at least one character.
 */
package com.prilelin.client.features.addeditcontact.datapage

internal object NonEmptyInputFilter : (CharSequence) -> Boolean {
    override fun invoke(
        it: CharSequence
    ): Boolean = it.toString().isNotEmpty()
}
