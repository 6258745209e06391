/*
 * Asks NotificationsRepository to postpone push configuration; it takes no arguments and passes no
 * data.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.NotificationsRepository

import io.reactivex.Completable

class ChangePushConfigurationLaterUseCase(
    private val repository: NotificationsRepository
) : UseCase {
    operator fun invoke(): Completable =
        repository.changePushSettingsLater()
}
