/*
 * Turns the sync-periodically setting on or off by passing the flag to the contact import
 * repository.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactImportRepository

import io.reactivex.Completable

class UpdateSyncPeriodicallyUseCase(
    private val repository: ContactImportRepository
) : UseCase {

    operator fun invoke(value: Boolean): Completable =
        repository.updateSyncPeriodically(value)
}
