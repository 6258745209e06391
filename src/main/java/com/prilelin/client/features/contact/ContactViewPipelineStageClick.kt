/*
 * Forwards a clicked pipeline as ChangePipelineStageClicked, passing the whole
 * WorkflowPipelineEntity so the receiver knows which pipeline's stage to change.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.domain.entities.WorkflowPipelineEntity

class ContactViewPipelineStageClick(
    private val contactView: ContactView
) : (WorkflowPipelineEntity) -> Unit {

    override fun invoke(it: WorkflowPipelineEntity) =
        contactView.uiEvents.accept(ContactView.UiEvent.ChangePipelineStageClicked(it))

}
