/*
 * Fetches the agenda's stuck lead pipelines as a list of today widget entities, returning the
 * agenda repository's Single unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.TodayWidgetEntity
import com.prilelin.client.domain.repositories.AgendaRepository

import io.reactivex.Single

class GetAgendaStuckLeadPipelinesUseCase(private val repository: AgendaRepository) : UseCase {

    operator fun invoke(): Single<List<TodayWidgetEntity>> {

        return repository.getAgendaStuckLeadPipelines()

    }

}
