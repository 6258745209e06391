/*
 * Reports whether push notifications are enabled.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.NotificationsRepository
import io.reactivex.Single

class GetPushNotificationsSettingsUseCase constructor(
    private val repository: NotificationsRepository
) : UseCase {

    operator fun invoke(): Single<Boolean> = repository.isNotificationsEnabled().map {
        // True only when both values of the pair are true.
        it.first && it.second
    }
}
