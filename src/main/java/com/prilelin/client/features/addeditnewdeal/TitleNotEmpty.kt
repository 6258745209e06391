/*
 * True when the title has any character, including text made only of spaces.
 */
package com.prilelin.client.features.addeditnewdeal

internal object TitleNotEmpty : (CharSequence) -> Boolean {
    override fun invoke(text: CharSequence): Boolean {
        return text.toString().isNotEmpty()
    }
}
