/*
 * Returns the deal pipelines list by delegating directly to NewDealRepository.getPipelines with no
 * arguments or filtering.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.repositories.NewDealRepository
import io.reactivex.Single

class GetNewDealPipelinesUseCase constructor(
    private val repository: NewDealRepository
) : UseCase {

    operator fun invoke(): Single<List<NewDealPipelineEntity>> =
        repository.getPipelines()
}
