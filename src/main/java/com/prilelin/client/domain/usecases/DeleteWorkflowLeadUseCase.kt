/*
 * Removes a lead from the pipeline given by its id and emits the contact entity that the workflow
 * repository returns for that call.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.repositories.WorkflowRepository

import io.reactivex.Single

class DeleteWorkflowLeadUseCase(private val repository: WorkflowRepository) : UseCase {

    operator fun invoke(pipelineId: String, leadId: String): Single<ContactEntity> {

        return repository.deleteWorkflowLead(pipelineId, leadId)

    }

}
