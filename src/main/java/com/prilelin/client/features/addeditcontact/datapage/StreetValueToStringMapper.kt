/*
 * Turns street text from a CharSequence into a String.
 */
package com.prilelin.client.features.addeditcontact.datapage

internal object StreetValueToStringMapper : (CharSequence) -> String {
    override fun invoke(value: CharSequence): String = value.toString()
}
