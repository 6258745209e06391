/*
 * Filters text entering an Android text field so that only characters from allowedSymbols get
 * through, and keeps the rest in their order. The companion holds ready-made symbol sets for
 * birthday, domain and Skype fields.
 */
package com.prilelin.client.common.platform.ui

import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils

class NimbleInputFilter(private val allowedSymbols: String) : InputFilter {


    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {

        val result = StringBuilder(end - start)
        var changed = false

        for (i in start until end) {
            val char = source[i]
            // A linear scan of allowedSymbols, so an empty set rejects every character.
            if (allowedSymbols.any { it == char }) {
                result.append(char)
            } else {
                changed = true
            }
        }

        // Returning null keeps the input as typed. For example, with BIRTHDAY_ALLOWED_SYMBOL,
        // "12a3" becomes "123".
        return if (changed) {
            if (source is Spanned) {
                val spannableString = SpannableString(result)
                // Spans are copied by position from the first result.length characters of the
                // source range.
                TextUtils.copySpansFrom(source, start, start + result.length, null, spannableString, 0)
                spannableString
            } else {
                result
            }
        } else {
            null // keep original
        }
    }

    companion object {
        const val BIRTHDAY_ALLOWED_SYMBOL = "0123456789./-"
        const val DOMAIN_ALLOWED_SYMBOL = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-"
        const val SKYPE_ALLOWED_SYMBOL = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_"
    }
}
