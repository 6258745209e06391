/*
 * Fetches the agenda widgets as a list of today widget entities by returning the agenda
 * repository's Single unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.TodayWidgetEntity
import com.prilelin.client.domain.repositories.AgendaRepository

import io.reactivex.Single

class GetAgendaWidgetsUseCase(private val repository: AgendaRepository) : UseCase {

    operator fun invoke(): Single<List<TodayWidgetEntity>> {

        return repository.getAgendaWidgets()

    }

}
