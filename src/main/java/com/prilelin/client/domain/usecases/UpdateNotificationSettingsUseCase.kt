/*
 * Saves notification settings through the notifications repository and, once that Completable
 * completes, asks the worker repository to reschedule agenda notifications.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NotificationSettingsEntity
import com.prilelin.client.domain.repositories.NotificationsRepository
import com.prilelin.client.domain.repositories.WorkerRepository

import io.reactivex.Completable

class UpdateNotificationSettingsUseCase(
    private val notificationsRepository: NotificationsRepository,
    private val workerRepository: WorkerRepository
) : UseCase {

    /**
     * If the settings change errors, doOnComplete is skipped and no rescheduling happens.
     */
    operator fun invoke(settings: NotificationSettingsEntity): Completable =
        notificationsRepository.changeNotificationSettings(settings)
            .doOnComplete { workerRepository.scheduleAgendaNotifications() }
}
