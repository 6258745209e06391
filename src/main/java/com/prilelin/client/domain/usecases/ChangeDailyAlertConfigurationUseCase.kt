/*
 * Packs an alert time string and a list of workday numbers into a DailyAlertConfigurationEntity.
 * It hands that entity to AgendaRepository and emits whatever configuration the repository
 * returns.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.DailyAlertConfigurationEntity
import com.prilelin.client.domain.repositories.AgendaRepository

import io.reactivex.Single

class ChangeDailyAlertConfigurationUseCase(private val agendaRepository: AgendaRepository) :
    UseCase {
    operator fun invoke(
        dailyAlertTime: String,
        dailyAlertWorkdays: List<Int>
    ): Single<DailyAlertConfigurationEntity> =
        agendaRepository.changeDailyAlertConfiguration(
            DailyAlertConfigurationEntity(
                dailyAlertTime,
                dailyAlertWorkdays
            )
        )
}
