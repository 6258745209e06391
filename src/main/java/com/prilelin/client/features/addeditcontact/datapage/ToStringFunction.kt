/*
 * Function object that maps any CharSequence to its String via toString.
 */
package com.prilelin.client.features.addeditcontact.datapage

internal object ToStringFunction : (CharSequence) -> String {
    override fun invoke(charSequence: CharSequence): String = charSequence.toString()
}
