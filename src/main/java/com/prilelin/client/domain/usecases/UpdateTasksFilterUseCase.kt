/*
 * Saves a tasks filter by running the repository's updateTasksFilter inside
 * Completable.fromCallable, so the call happens on each subscription rather than when invoke is
 * called.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.TasksFilterEntity
import com.prilelin.client.domain.repositories.TasksFilterRepository

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class UpdateTasksFilterUseCase(
    private val repository: TasksFilterRepository
) : UseCase {

    /**
     * subscribeOn(Schedulers.io()) runs that call on RxJava's IO pool instead of the subscriber's
     * thread, and an exception it throws becomes onError.
     */
    operator fun invoke(filter: TasksFilterEntity): Completable =
        Completable.fromCallable { repository.updateTasksFilter(filter) }
            .subscribeOn(Schedulers.io())
}
