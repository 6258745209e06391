/*
 * Makes sure a OneSignal subscription exists. If the repository reports none, it adds one and
 * emits that call's Boolean; otherwise it emits true.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.NotificationsRepository

import io.reactivex.Single

class CheckOneSignalSubscriptionUseCase(
    private val repository: NotificationsRepository
) : UseCase {
    operator fun invoke(): Single<Boolean> =
        repository.isOneSignalSubscribed()
            .flatMap {
                if (!it) {
                    repository.addOneSignalSubscription()
                } else {
                    Single.just(true)
                }
            }
}
