/*
 * Loads a webform's notification settings and reduces them to the mobileSubscriptionEnabled flag,
 * so callers get only that Boolean.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.NotificationsRepository

import io.reactivex.Single

class GetWebformNotificationSettingsUseCase(private val repository: NotificationsRepository) :
    UseCase {

    operator fun invoke(webformId: String): Single<Boolean> =
        repository.getWebformNotificationSettings(webformId)
            .map { it.mobileSubscriptionEnabled }
}
