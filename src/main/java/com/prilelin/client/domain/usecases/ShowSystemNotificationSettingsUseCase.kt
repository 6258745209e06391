/*
 * Opens the system notification settings by passing straight through to the repository's
 * Completable.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.NotificationsRepository

import io.reactivex.Completable

class ShowSystemNotificationSettingsUseCase(private val repository: NotificationsRepository) : UseCase {

    operator fun invoke(): Completable = repository.showSystemNotificationSettings()
}
