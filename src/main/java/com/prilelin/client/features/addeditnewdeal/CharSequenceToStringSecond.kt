/*
 * Converts any CharSequence to a String through toString.
 */
package com.prilelin.client.features.addeditnewdeal

object CharSequenceToStringSecond : (CharSequence) -> String {
    override fun invoke(text: CharSequence): String = text.toString()
}
