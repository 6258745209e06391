/*
 * Turns an undo click on a finished pipeline into an UndoPipelineClicked event for that pipeline,
 * pushed into the workflows view's UI event stream.
 */
package com.prilelin.client.features.workflows

import com.prilelin.client.domain.entities.WorkflowPipelineEntity
import com.prilelin.client.features.workflows.WorkflowsView.UiEvent

internal class UndoPipelineHandler(private val workflowsView: WorkflowsView) :
    (WorkflowPipelineEntity) -> Unit {
    override fun invoke(it: WorkflowPipelineEntity) {
        workflowsView.uiEvents.accept(UiEvent.UndoPipelineClicked(it))
    }
}
