/*
 * Reverts a lead's workflow stage within a pipeline and emits the contact entity from the
 * repository's Single, adding no work of its own.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.repositories.WorkflowRepository
import io.reactivex.Single

class UndoWorkflowLeadStageUseCase(
    private val repository: WorkflowRepository
) : UseCase {
    operator fun invoke(pipelineId: String, leadId: String): Single<ContactEntity> =
        repository.undoWorkflowLeadStage(pipelineId, leadId)
}
