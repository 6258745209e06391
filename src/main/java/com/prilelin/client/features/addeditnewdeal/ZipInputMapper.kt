/*
 * Turns each zip text change into a String before it is debounced.
 */
package com.prilelin.client.features.addeditnewdeal

internal object ZipInputMapper : (CharSequence) -> String {
    override fun invoke(it: CharSequence): String {
        return it.toString()
    }
}
