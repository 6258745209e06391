/*
 * Passes agenda requests straight to the web API, with no caching and no scheduler. The three
 * widget methods unwrap the blocks list from their response wrappers. The daily-alert
 * configuration methods return the backend's result unchanged.
 */
package com.prilelin.client.data.repositories

import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.domain.entities.DailyAlertConfigurationEntity
import com.prilelin.client.domain.entities.TodayWidgetEntity
import com.prilelin.client.domain.repositories.AgendaRepository
import io.reactivex.Single

class RemoteAgendaRepository(
        private val backend: NimbleWebApi) : AgendaRepository {

    override fun getAgendaWidgets(): Single<List<TodayWidgetEntity>> {
        return backend.getAgendaWidgets()
                .map { todayWidgetListResponse -> todayWidgetListResponse.blocks }
    }

    /**
     * The stuck-deal and stuck-lead calls both unwrap to plain TodayWidgetEntity lists, so callers
     * cannot tell the two apart by type.
     */
    override fun getAgendaStuckDealPipelines(): Single<List<TodayWidgetEntity>> {
        return backend.getAgendaStuckDealPipelines()
                .map { pipelineStuckWidgetListResponse -> pipelineStuckWidgetListResponse.blocks }
    }

    override fun getAgendaStuckLeadPipelines(): Single<List<TodayWidgetEntity>> {
        return backend.getAgendaStuckLeadPipelines()
                .map { pipelineStuckWidgetListResponse -> pipelineStuckWidgetListResponse.blocks }
    }

    override fun getDailyAlertConfiguration(): Single<DailyAlertConfigurationEntity> {
        return backend.getDailyAlertConfiguration()
    }

    /**
     * Emits the configuration the backend returns, not the argument that was sent.
     */
    override fun changeDailyAlertConfiguration(configuration: DailyAlertConfigurationEntity): Single<DailyAlertConfigurationEntity> {
        return backend.changeDailyAlertConfiguration(configuration)
    }
}
