/*
 * Reads the agenda widgets and the stuck deal and lead pipelines, all as lists of
 * TodayWidgetEntity, and reads or changes the daily alert configuration.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.DailyAlertConfigurationEntity
import com.prilelin.client.domain.entities.TodayWidgetEntity

import io.reactivex.Single

interface AgendaRepository {
    fun getAgendaWidgets(): Single<List<TodayWidgetEntity>>
    fun getAgendaStuckDealPipelines(): Single<List<TodayWidgetEntity>>
    fun getAgendaStuckLeadPipelines(): Single<List<TodayWidgetEntity>>
    fun getDailyAlertConfiguration(): Single<DailyAlertConfigurationEntity>
    /**
     * Emits a configuration as a Single, so a caller can use the emitted value rather than the one
     * it passed in.
     */
    fun changeDailyAlertConfiguration(configuration: DailyAlertConfigurationEntity): Single<DailyAlertConfigurationEntity>
}
