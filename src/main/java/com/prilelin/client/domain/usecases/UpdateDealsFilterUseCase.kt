/*
 * Stores a deals filter on the io scheduler. fromCallable defers the repository call until
 * subscription and reports any exception it throws as an error.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.DealsFilterEntity
import com.prilelin.client.domain.repositories.DealsFilterRepository
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class UpdateDealsFilterUseCase(private val repository: DealsFilterRepository) : UseCase {
    operator fun invoke(filter: DealsFilterEntity): Completable {
        return Completable.fromCallable {
            repository.updateDealsFilter(filter)
        }.subscribeOn(Schedulers.io())
    }
}
