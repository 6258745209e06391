/*
 * Turns each Unit navigation click into the single BackClicked event object, ignoring the input.
 */
package com.prilelin.client.features.workflowleads

import kotlin.Unit

internal object WorkflowLeadsViewBackClickMapper : (Unit) -> WorkflowLeadsView.UiEvent.BackClicked {
    override fun invoke(it: Unit): WorkflowLeadsView.UiEvent.BackClicked {
        return WorkflowLeadsView.UiEvent.BackClicked
    }
}
