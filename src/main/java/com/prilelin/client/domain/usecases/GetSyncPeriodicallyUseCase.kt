/*
 * Returns the contact import repository's stored periodic-sync flag as a single Boolean, with no
 * transformation.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactImportRepository

import io.reactivex.Single

class GetSyncPeriodicallyUseCase(private val repository: ContactImportRepository) : UseCase {

    operator fun invoke(): Single<Boolean> =
        repository.getSyncPeriodically()
}
