/*
 * Forwards a clicked pipeline as WorkflowFieldsClicked, carrying the WorkflowPipelineEntity so the
 * event names which pipeline's fields to open.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.domain.entities.WorkflowPipelineEntity

class ContactViewWorkflowFieldsClick(
    private val contactView: ContactView
) : (WorkflowPipelineEntity) -> Unit {

    override fun invoke(it: WorkflowPipelineEntity) =
        contactView.uiEvents.accept(ContactView.UiEvent.WorkflowFieldsClicked(it))

}
