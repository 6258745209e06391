/*
 * Lists phone calendar events between startDate and endDate for the given calendar ids, with the
 * repository work on the IO scheduler.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.repositories.EventsRepository
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class GetPhoneEventsUseCase constructor(
    private val repository: EventsRepository
) : UseCase {

    operator fun invoke(startDate: Long, endDate: Long, calendarsIds: List<Long>): Single<List<EventEntity>> =
        repository.getPhoneEvents(startDate, endDate, calendarsIds).subscribeOn(Schedulers.io())
}
