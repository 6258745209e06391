package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.PipelineEntity
import com.prilelin.client.domain.repositories.DealsRepository

import io.reactivex.Single

class GetPipelinesUseCase(
    private val repository: DealsRepository
) : UseCase {

    /**
     * The deal pipelines with their stages; callers filter out the ones without stages.
     */
    operator fun invoke(): Single<List<PipelineEntity>> = repository.getPipelines()
}
