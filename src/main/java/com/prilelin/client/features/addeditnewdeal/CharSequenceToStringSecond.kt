package com.prilelin.client.features.addeditnewdeal

/**
 * Turns a CharSequence into a String for String-typed consumers.
 */
object CharSequenceToStringSecond : (CharSequence) -> String {
    override fun invoke(p1: CharSequence): String = p1.toString()
}
