/*
 * Passes city text only when it has at least one character.
 */
package com.prilelin.client.features.addeditcontact.datapage

internal object CityValueNonEmptyFilter : (CharSequence) -> Boolean {
    override fun invoke(value: CharSequence): Boolean = value.isNotEmpty()
}
