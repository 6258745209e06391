/*
 * Turns a click on a pipeline's stage into a ChangePipelineStageClicked event for that pipeline,
 * pushed into the workflows view's UI event stream.
 */
package com.prilelin.client.features.workflows

import com.prilelin.client.domain.entities.WorkflowPipelineEntity
import com.prilelin.client.features.workflows.WorkflowsView.UiEvent

internal class ChangePipelineStageHandler(private val workflowsView: WorkflowsView) :
    (WorkflowPipelineEntity) -> Unit {
    override fun invoke(it: WorkflowPipelineEntity) {
        workflowsView.uiEvents.accept(UiEvent.ChangePipelineStageClicked(it))
    }
}
