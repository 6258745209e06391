/*
 * Exits a lead from the given pipeline as successful and emits the contact entity that the
 * workflow repository returns for the call.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.repositories.WorkflowRepository

import io.reactivex.Single

class ExitWorkflowLeadSuccessfulUseCase(private val repository: WorkflowRepository) : UseCase {

    operator fun invoke(pipelineId: String, leadId: String): Single<ContactEntity> {

        return repository.exitWorkflowLeadSuccessful(pipelineId, leadId)

    }

}
