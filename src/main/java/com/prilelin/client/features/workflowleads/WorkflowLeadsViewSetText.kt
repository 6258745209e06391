/*
 * Function object that writes each text it receives into the TextView it was built with.
 */
package com.prilelin.client.features.workflowleads

import android.widget.TextView

import kotlin.Unit

internal class WorkflowLeadsViewSetText(private val receiver: TextView) : (CharSequence) -> Unit {
    override fun invoke(text: CharSequence) {
        receiver.text = text
    }
}
