/*
 * Turns a show/hide-fields click on a pipeline into a FieldsVisibilityClicked event for that
 * pipeline, pushed into the workflows view's UI event stream.
 */
package com.prilelin.client.features.workflows

import com.prilelin.client.domain.entities.WorkflowPipelineEntity
import com.prilelin.client.features.workflows.WorkflowsView.UiEvent

internal class FieldsVisibilityHandler(private val workflowsView: WorkflowsView) :
    (WorkflowPipelineEntity) -> Unit {
    override fun invoke(it: WorkflowPipelineEntity) {
        workflowsView.uiEvents.accept(UiEvent.FieldsVisibilityClicked(it))
    }
}
