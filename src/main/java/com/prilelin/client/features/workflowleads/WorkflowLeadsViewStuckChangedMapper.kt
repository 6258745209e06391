/*
 * Maps each Unit signal to a StuckChanged event whose flag is always false, whatever the input.
 */
package com.prilelin.client.features.workflowleads

import kotlin.Unit

internal object WorkflowLeadsViewStuckChangedMapper : (Unit) -> WorkflowLeadsView.UiEvent.StuckChanged {
    override fun invoke(it: Unit): WorkflowLeadsView.UiEvent.StuckChanged {
        return WorkflowLeadsView.UiEvent.StuckChanged(false)
    }
}
