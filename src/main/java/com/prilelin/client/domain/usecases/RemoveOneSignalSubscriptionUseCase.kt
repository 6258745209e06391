/*
 * Removes the push subscription through the notifications repository, returning that repository's
 * Completable unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.NotificationsRepository

import io.reactivex.Completable

class RemoveOneSignalSubscriptionUseCase(
    private val repository: NotificationsRepository
) : UseCase {
    operator fun invoke(): Completable {
        return repository.removeOneSignalSubscription()
    }
}
