/*
 * Returns true for any input with at least one character. Whitespace counts as content.
 */
package com.prilelin.client.features.editdealdatafields

object CompanyFieldValueNotEmpty : (CharSequence) -> Boolean {
    override fun invoke(input: CharSequence): Boolean {
        return !input.isEmpty()
    }
}
