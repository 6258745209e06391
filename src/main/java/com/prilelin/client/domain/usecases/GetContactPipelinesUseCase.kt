/*
 * Loads the workflow pipelines for one contact id straight from the contacts repository and
 * returns them as a Single list.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.WorkflowPipelineEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetContactPipelinesUseCase(
    private val repository: ContactsRepository
) : UseCase {
    operator fun invoke(contactId: String): Single<List<WorkflowPipelineEntity>> =
        repository.getContactPipelines(contactId)
}
