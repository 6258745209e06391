/*
 * Reads the daily alert configuration from the agenda repository and returns it as a Single,
 * adding no logic of its own.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.DailyAlertConfigurationEntity
import com.prilelin.client.domain.repositories.AgendaRepository

import io.reactivex.Single

class GetDailyAlertConfigurationUseCase(
    private val repository: AgendaRepository
) : UseCase {
    operator fun invoke(): Single<DailyAlertConfigurationEntity> =
        repository.getDailyAlertConfiguration()
}
