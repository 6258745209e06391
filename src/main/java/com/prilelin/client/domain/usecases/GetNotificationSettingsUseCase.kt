/*
 * Returns the notification settings by delegating directly to
 * NotificationsRepository.getNotificationSettings, without changing the result.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NotificationSettingsEntity
import com.prilelin.client.domain.repositories.NotificationsRepository
import io.reactivex.Single

class GetNotificationSettingsUseCase constructor(
    private val repository: NotificationsRepository
) : UseCase {

    operator fun invoke(): Single<NotificationSettingsEntity> =
        repository.getNotificationSettings()
}
