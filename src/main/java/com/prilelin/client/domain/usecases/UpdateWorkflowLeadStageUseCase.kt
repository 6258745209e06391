/*
 * Moves a lead to a stage of a workflow pipeline through the workflow repository and returns the
 * repository's Single of the resulting contact entity.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.repositories.WorkflowRepository

import io.reactivex.Single

class UpdateWorkflowLeadStageUseCase(
    private val repository: WorkflowRepository
) : UseCase {

    operator fun invoke(pipelineId: String, stageId: String, leadId: String): Single<ContactEntity> =
        repository.updateWorkflowLeadStage(pipelineId, stageId, leadId)
}
