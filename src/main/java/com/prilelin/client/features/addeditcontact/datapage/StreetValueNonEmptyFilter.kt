/*
 * Passes street text only when it has at least one character.
 */
package com.prilelin.client.features.addeditcontact.datapage

internal object StreetValueNonEmptyFilter : (CharSequence) -> Boolean {
    override fun invoke(value: CharSequence): Boolean = value.isNotEmpty()
}
