/*
 * Turns city text from a CharSequence into a String.
 */
package com.prilelin.client.features.addeditcontact.datapage

internal object CityValueToStringMapper : (CharSequence) -> String {
    override fun invoke(value: CharSequence): String = value.toString()
}
