/*
 * Stores the agenda filter inside a Completable that runs on the IO scheduler, so the write
 * happens off the caller's thread and only once subscribed.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.AgendaFilterEntity
import com.prilelin.client.domain.repositories.AgendaFilterRepository

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class SetAgendaFilterUseCase(
    private val repository: AgendaFilterRepository
) : UseCase {

    operator fun invoke(filter: AgendaFilterEntity): Completable {
        return Completable.fromCallable { repository.setAgendaFilter(filter) }
            .subscribeOn(Schedulers.io())
    }
}
