/*
 * Fetches the contacts pipeline list from the contacts repository and returns it as a Single with
 * no extra work.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetContactsPipelinesUseCase(
    private val repository: ContactsRepository
) : UseCase {
    operator fun invoke(): Single<List<ContactsPipelineEntity>> = repository.getContactsPipelines()
}
