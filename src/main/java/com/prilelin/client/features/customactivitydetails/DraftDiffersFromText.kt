/*
 * True when a draft string differs from the text currently in the edit field, comparing both as
 * plain strings.
 */
package com.prilelin.client.features.customactivitydetails

import android.widget.EditText

internal class DraftDiffersFromText(private val text: EditText) : (String) -> Boolean {

    override fun invoke(draft: String): Boolean {
        return draft != text.text.toString()
    }
}
