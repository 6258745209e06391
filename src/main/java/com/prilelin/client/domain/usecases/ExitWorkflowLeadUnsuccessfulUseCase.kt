/*
 * Exits a lead from the given pipeline as unsuccessful and emits the repository's contact entity;
 * the lost reason is optional and passed through as null when omitted.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.repositories.WorkflowRepository

import io.reactivex.Single

class ExitWorkflowLeadUnsuccessfulUseCase(private val repository: WorkflowRepository) : UseCase {

    operator fun invoke(pipelineId: String, leadId: String, lostReason: String? = null): Single<ContactEntity> {

        return repository.exitWorkflowLeadUnsuccessful(pipelineId, leadId, lostReason)

    }

}
